// Stand-in for the maker's command utilities (not available here).
package com.quanora.dil.communication.services;

public class CommandUtil {

    public static String byteToHexString(byte b) {
        return String.format("0x%02X", b);
    }
}
