package com.quanora.devicecomm.task.xpicosetup;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Represents an Intel Hex record from a Lantronix xPico config record
 * 
 */
public class LantronixIntelHexRecord {

    private static Logger log = Logger.getLogger(LantronixIntelHexRecord.class);

    /**
     * Header is the length byte, two address bytes and the record type byte; data follows, and the
     * checksum byte sits right after the data.
     */
    public static final int RECORD_HEADER_LENGTH = 4;

    /** byte array reference to data this object wraps. */
    private byte[] backingData;

    /** offset into backingData array where this object's data starts. */
    private int headerOffset;

    /** record data length, in bytes (no intel hex overhead). */
    private int dataLength;

    /** memory address this record maps to. */
    private int dataOffset;

    /**
     * Construct a LantronixIntelHexRecord with the given backing data array.
     * Provides parsing of the intel hex record header, and identifies the range(s) of the backingData array
     * that map to this object's underlying data. This class allows querying/modifying portions of the backingData array
     * using the map-based data offset (versus a simple array index).
     * 
     * @param data A byte array to use as the backing store
     * @param index index into backingData where this object's data starts
     * @throws IOException on parse failure
     */
    public LantronixIntelHexRecord(byte[] data, int index) throws IOException {
        backingData = data;
        headerOffset = index;
        parseHeader();
    }

    /**
     * Returns the whole array (header, data and checksum), not only the data, so it can be
     * re-encoded as one record.
     */
    byte[] getBackingData() {
        return backingData;
    }

    /**
     * Get the length of the intel hex record, in bytes, not including any intel hex separator/header/checksum
     * values (':', DataOffset[high,low], RecordType, Checksum)
     * @return Data byte length
     */
    public int getDataLength() {
        return dataLength;
    }

    /**
     * Get the address offset of the data this record maps to, as referenced by this record's header offset field
     * @return Data offset address
     */
    public int getDataOffset() {
        return dataOffset;
    }

    /**
     * Indexes are relative to the first data byte. The result is a copy, so later changes to the
     * record do not show in it.
     */
    public byte[] getByteRange(int start, int end) {
        return Arrays.copyOfRange(backingData, headerOffset + RECORD_HEADER_LENGTH + start, headerOffset
                + RECORD_HEADER_LENGTH + end);
    }

    /**
     * Get a range of values mapped to the given index range. The index range represents the 0-relative offsets
     * referenced by the record header, and does not relate directly to an underlying array index. The parent
     * LantronixSetupRecord should have already identified the appropriate object instance to be queried before invoking
     * this method.
     * 
     * 
     * @param start Starting index (inclusive)
     * @param end Ending index (exclusive)
     * @return int array of unsigned bytes in index range [start, end)
     */
    public int[] getValueRange(int start, int end) {
        int[] values = new int[end - start];
        for (int i = start; i < end; i++) {
            // Masking yields 0..255 instead of a negative int for bytes above 0x7F.
            values[i - start] = backingData[headerOffset + RECORD_HEADER_LENGTH + i] & 0x000000FF;
        }
        return values;
    }

    /**
     * Set a range of values for the record mapped to the given index range. The index range represents the 0-relative
     * offsets referenced by the record header, and does not relate directly to an underlying array index. The parent
     * LantronixSetupRecord should have already identified the appropriate object instance to be modified before
     * invoking this method.
     * 
     * @param start Starting index (inclusive)
     * @param end Ending index (exclusive)
     * @param values New values to assign
     */
    public void setValueRange(int start, int end, int[] values) {
        for (int i = start; i < end; i++) {
            // Only the low 8 bits are kept, so 256 is stored as 0. The values array must hold at
            // least end - start elements. The checksum is left stale until updateChecksum is
            // called.
            backingData[headerOffset + RECORD_HEADER_LENGTH + i] = (byte) values[i - start];
        }
    }

    /**
     * Recalculate record checksum, using current data length and field values
     * @return the checksum value
     */
    private byte calcChecksum() {

        // checksum is two's complement of all bytes in the record, EXCEPT the checksum field
        int sum = 0;
        // Sums the length, address, type and data bytes. Example: length 2, address 0x0010, type
        // 0, data 0x01 0x02 gives 0x15, so the checksum is 0xEB.
        for (int i = headerOffset; i < getChecksumOffset(); i++) {

            sum += (backingData[i] & 0x000000FF);
        }

        // Two's complement of the sum, cut to its low byte, so the whole record including the
        // checksum sums to zero modulo 256.
        return (byte) ((~sum) + 1);
    }

    /**
     * Perform a checksum update in the backingData so that its value reflects the current field values in the record
     */
    public void updateChecksum() {
        // Must follow any setValueRange before encoding. Otherwise a later parse of the bytes
        // fails the checksum test in parseHeader.
        backingData[getChecksumOffset()] = calcChecksum();
    }

    private int getChecksumOffset() {
        return headerOffset + RECORD_HEADER_LENGTH + dataLength;
    }

    private void parseHeader() throws IOException {

        dataLength = backingData[headerOffset];
        // Big-endian 16-bit address, e.g. bytes 0x01 0x20 give 288.
        dataOffset = ((backingData[headerOffset + 1] & 0x000000FF) << 8) + (backingData[headerOffset + 2] & 0x000000FF);
        log.debug("Creating LantronixIntelHexRecord at data byte offset " + dataOffset + "; length " + dataLength);

        // verify checksum
        int checkSum = calcChecksum();
        // Both sides are signed bytes widened to int, so equal bytes compare equal. The array must
        // reach the checksum offset or indexing throws.
        if (checkSum != (int) backingData[getChecksumOffset()]) {
            throw new IOException("Invalid checksum on IntelHex record at index " + headerOffset + " in backingData; "
                    + "expected " + String.format("0x%02X", backingData[getChecksumOffset()]) + " at index "
                    + getChecksumOffset() + " for dataLength " + dataLength + ", found "
                    + String.format("0x%02X", checkSum));
        }

    }

}
