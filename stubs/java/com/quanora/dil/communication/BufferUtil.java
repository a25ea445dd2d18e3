// Stand-in for the maker's buffer utilities (not available here).
package com.quanora.dil.communication;

import org.apache.mina.core.buffer.IoBuffer;

public class BufferUtil {

    /** Reads a 2-byte big-endian unsigned value. */
    public static int getUnsignedShort(IoBuffer in) {
        return in.getShort() & 0xFFFF;
    }
}
