package com.quanora.devicecomm.task.xpicosetup;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Models the Lantronix xPico Setup 3 record
 * 
 */
public class LantronixSetup3Record extends LantronixSetupRecord {

    private static Logger log = Logger.getLogger(LantronixSetup3Record.class);

    /**
     * Construct an instance of LantronixSetup3Record using the specified list of
     * LantronixIntelHexRecords
     * @param recordList
     */
    public LantronixSetup3Record(List<LantronixIntelHexRecord> recordList) {
        super(recordList);
    }

    /**
     * Get the DNS address from the record.
     * @return Unsigned byte array containing the DNS address
     */
    public int[] getDnsAddress() {
        // DNS occupies offsets 88..91. The range must fit inside the single hex record that covers
        // offset 88.
        return getValueRange(88, 92);
    }

    /**
     * Set the DNS address in the record.
     * @param addr Unsigned byte array containing the new address
     */
    public void setDnsAddress(int[] addr) {
        if (addr.length != 4) {
            throw new IllegalArgumentException("Address must have exactly 4 elements");
        }
        setValueRange(88, 92, addr);
    }

}
