package com.quanora.devicecomm.task.xpicosetup;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Models the Lantronix xPico Setup 0 record
 * 
 */
public class LantronixSetup0Record extends LantronixSetupRecord {

    private static Logger log = Logger.getLogger(LantronixSetup0Record.class);

    /**
     * Construct an instance of LantronixSetup0Record using the specified list of
     * LantronixIntelHexRecords
     * @param recordList
     */
    public LantronixSetup0Record(List<LantronixIntelHexRecord> recordList) {
        super(recordList);
    }

    /**
     * Get the default gateway address from the record.
     * @return Unsigned byte array containing the gateway address
     */
    public int[] getGatewayAddress() {
        // Gateway occupies offsets 12..15 of the setup 0 address space.
        return getValueRange(12, 16);
    }

    /**
     * Set the default gateway address in the record.
     * @param addr Unsigned byte array containing the new address
     */
    public void setGatewayAddress(int[] addr) {
        if (addr.length != 4) {
            throw new IllegalArgumentException("Address must have exactly 4 elements");
        }
        setValueRange(12, 16, addr);
    }

    /**
     * Get the IP address from the record.
     * @return Unsigned byte array containing the IP address
     */
    public int[] getIpAddress() {
        // IP address occupies offsets 0..3.
        return getValueRange(0, 4);
    }

    /**
     * Set the IP address in the record.
     * @param addr Unsigned byte array containing the new address
     */
    public void setIpAddress(int[] addr) {
        if (addr.length != 4) {
            throw new IllegalArgumentException("Address must have exactly 4 elements");
        }
        setValueRange(0, 4, addr);
    }

    /**
     * Determine if the record contains an IP address used to specify a DHCP configuration.
     * @return true if using DHCP, otherwise false
     */
    public boolean isUsingDhcp() {
        int[] addr = getIpAddress();
        return (addr[0] == 0) && (addr[1] == 0) && (addr[2] == 5) && (addr[3] == 0);
    }

    /**
     * Update the record to contain a DHCP configuration (IP address, gateway and netmask values).
     */
    public void setUsingDhcp() {

        // 0.0.5.0 (5 is DHCP identifier)
        int[] addr = { 0x00, 0x00, 0x05, 0x00 };
        setIpAddress(addr);

        // 0.0.0.0 (0.0.0.0 is assumed)
        int[] gwAddr = { 0x00, 0x00, 0x00, 0x00 };
        setGatewayAddress(gwAddr);

        // 0.0.0.0 (0.0.0.0 is assumed)
        int[] mask = { 0x00, 0x00, 0x00, 0x00 };
        // An all-zero mask gives a bit length of 0, so 32 is stored at offset 6.
        setNetmask(mask);
    }

    /**
     * Get the subnet mask from the record.
     * @return Unsigned byte array containing the subnet mask
     */
    public int[] getNetmask() {

        // Offset 6 holds the count of host bits (32 minus prefix length). Example: stored 12 gives
        // 20 network bits, i.e. 255.255.240.0.
        int bitLength = 32 - getValueRange(6, 7)[0];
        int[] netmask = new int[4];
        for (int i = 0; i < 4; i++) {
            int elemBits = bitLength - (i * 8);
            if (elemBits >= 8) {
                netmask[i] = 0xFF;
            } else if (elemBits > 0) {
                // Keeps the top elemBits bits. For elemBits 4, 0xFF << 4 masked to 0xF0.
                netmask[i] = (0xFF << (8 - elemBits)) & 0xFF;
            } else {
                netmask[i] = 0x00;
            }
        }
        return netmask;
    }

    /**
     * Update a mask address in the record. The mask must start with leading ones (representing the
     * network portion of the address). All remaining bits are zero (representing the node part of the address.)
     * @param mask array of unsigned bytes representing the mask values
     */
    public void setNetmask(int[] mask) {
        
        if (mask.length != 4) {
            throw new IllegalArgumentException("Address must have exactly 4 elements");
        }

        // mask elements must start with a byte with ones, followed by zeros
        // (i.e., no 1-bits in the bitstream after the first zero is found)
        boolean isZero = false;
        // Counts leading one bits. Only the low 8 bits of each element are inspected.
        int bitlength = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 7; j >= 0; j--) {

                int maskbit = 1 << j;
                if ((mask[i] & maskbit) == maskbit) {
                    // A one bit after any zero bit means the mask is not contiguous, e.g.
                    // 255.0.255.0.
                    if (isZero) {
                        throw new IllegalArgumentException("Invalid netmask");
                    }
                    bitlength++;
                } else {
                    isZero = true;
                }
            }
        }

        int[] lengthArray = new int[1];
        lengthArray[0] = 32 - bitlength;
        setValueRange(6, 7, lengthArray);
    }
}
