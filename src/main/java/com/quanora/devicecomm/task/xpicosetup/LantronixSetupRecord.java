package com.quanora.devicecomm.task.xpicosetup;

import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Represents the basic attributes of a Lantronix xPico setup record, which is composed of
 * multiple Intel Hex records. A LantronixSetupRecord provides logic for the merging of ranges
 * and values for its associated Intel Hex records into a single object that can use a continuous
 * set of offset addresses.
 * 
 */
public abstract class LantronixSetupRecord {

    private static Logger log = Logger.getLogger(LantronixSetupRecord.class);

    /** A TreeMap of LantronixIntelHexRecords, sorted by dataOffset. */
    private NavigableMap<Integer, LantronixIntelHexRecord> recordMap = new TreeMap<Integer, LantronixIntelHexRecord>();

    /**
     * Construct an instance of LantronixSetupRecord for the specified list of
     * LantronixIntelHexRecords
     * @param recordList
     */
    public LantronixSetupRecord(List<LantronixIntelHexRecord> recordList) {

        for (LantronixIntelHexRecord hexRecord : recordList) {
            // Keyed by address. A later record with the same address replaces the earlier one,
            // which then is neither read nor written back.
            recordMap.put(hexRecord.getDataOffset(), hexRecord);
        }
    }

    /**
     * Get the number of records for this setup record.
     * @return The number of individual Intel Hex records provided to the map
     */
    public int getHexRecordCount() {
        return recordMap.size();
    }

    /**
     * Yields records in ascending address order, which is the order createSetupPayload emits them.
     */
    Iterator<LantronixIntelHexRecord> getHexRecordIterator() {
        return recordMap.values().iterator();
    }

    /**
     * Get a range of byte values mapped to the given index range. The index range represents the 0-relative offsets
     * referenced by the record header, and does not relate directly to an underlying array index. Typically, the invoking
     * class will know the start and end indexes that span multiple records.
     * 
     * @param start Starting index (inclusive)
     * @param end Ending index (exclusive)
     * @return byte array of unsigned bytes in index range [start, end)
     */
    byte[] getByteRange(int start, int end) {
        // Picks the record with the highest address not above start. The whole range must lie in
        // that record, because it is never split across records. If start is below every record's
        // address, floorEntry returns null and this throws NullPointerException. Example: records
        // at 0x00 and 0x10, range 0x14..0x18 maps to local 4..8 of the second.
        LantronixIntelHexRecord hexRecord = recordMap.floorEntry(start).getValue();
        int offset = hexRecord.getDataOffset();
        return hexRecord.getByteRange(start - offset, end - offset);
    }

    /**
     * Get a range of values mapped to the given index range. The index range represents the 0-relative offsets referenced by
     * the record header, and does not relate directly to an underlying array index. Typically, the invoking class will
     * know the start and end indexes that span multiple records.
     * 
     * @param start Starting index (inclusive)
     * @param end Ending index (exclusive)
     * @return int array of unsigned bytes in index range [start, end)
     */
    int[] getValueRange(int start, int end) {
        // Same lookup rule as getByteRange: one record, found by floorEntry.
        LantronixIntelHexRecord hexRecord = recordMap.floorEntry(start).getValue();
        int offset = hexRecord.getDataOffset();
        return hexRecord.getValueRange(start - offset, end - offset);
    }

    /**
     * Set a range of values mapped to the given index range. The index range represents the 0-relative offsets referenced by
     * the record header, and does not relate directly to an underlying array index. Typically, the invoking class will
     * know the start and end indexes that span multiple records.
     * 
     * @param start Starting index (inclusive)
     * @param end Ending index (exclusive)
     * @param values Array of values to set
     */
    void setValueRange(int start, int end, int[] values) {
        // Same lookup rule as getByteRange. Only that record's bytes change; its checksum is not
        // updated here.
        LantronixIntelHexRecord hexRecord = recordMap.floorEntry(start).getValue();
        int offset = hexRecord.getDataOffset();
        hexRecord.setValueRange(start - offset, end - offset, values);
    }

}
