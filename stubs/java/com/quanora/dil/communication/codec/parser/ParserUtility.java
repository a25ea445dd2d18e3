// Stand-in for the maker's parser utilities (not available here).
package com.quanora.dil.communication.codec.parser;

public class ParserUtility {

    /** Hex dump, bytesPerLine bytes a line. */
    public static String getFormattedHexStringForBytes(byte[] bytes, int bytesPerLine) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i]));
            sb.append((i + 1) % bytesPerLine == 0 ? '\n' : ' ');
        }
        return sb.toString();
    }
}
