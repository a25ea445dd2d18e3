// Stand-in for the maker's network utilities (not available here): conversion between dotted IPv4
// text and an int[4] address.
package com.quanora.util.net;

public class NetUtilities {

    /** Dotted text of the 4 address parts; "0.0.0.0" for an address that was never set (null). */
    public static String asIpv4String(int[] addr) {
        if (addr == null) {
            return "0.0.0.0";
        }
        return addr[0] + "." + addr[1] + "." + addr[2] + "." + addr[3];
    }

    /**
     * Parses dotted IPv4 text such as "192.168.1.10".
     * @throws IllegalArgumentException if addr is not 4 decimal parts of 0-255
     */
    public static int[] asIpv4Array(String addr) {
        String[] parts = addr.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + addr);
        }
        int[] out = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("[0-9]{1,3}") || (out[i] = Integer.parseInt(parts[i])) > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + addr);
            }
        }
        return out;
    }
}
