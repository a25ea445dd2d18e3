package com.quanora.devicecomm.protocol;

import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * A HoboTalkCommand that allows for generic header fields to be set
 * by offset index
 * 
 *
 */
public class GenericIndexedCommand extends HoboTalkCommand {

    public static final int DEFAULT_HEADER_LENGTH = 20;

    private List<Object> headerList;
    private byte[] payload;

    public GenericIndexedCommand(HoboTalkCommandDefinition cmdDef) {
        super(cmdDef);
        // Arrays.asList returns a fixed-size list: set works but add does not. Growth therefore
        // always goes through ensureHeaderListSize, which builds a new list.
        Object[] nullArray = new Object[DEFAULT_HEADER_LENGTH];
        Arrays.fill(nullArray, null);  //set all null
        headerList = Arrays.asList(nullArray);
    }
    
    /**
     * Retrieves the object in the list at the specified offset.
     * May return null
     */
    public Object getHeaderField(int offset) {
        // Offsets at or beyond the current size (20 until a setter grows it) throw
        // IndexOutOfBoundsException. A null result means the slot was never set.
        return headerList.get(offset);
    }

    /**
     * Inserts the byte value into the list at the specified offset
     */
    public void setHeaderByteField(int offset, byte value) {
        // Makes sure index offset exists before set. A negative offset still throws from set.
        ensureHeaderListSize(offset + 1);
        headerList.set(offset, value);
    }
    
    /**
     * Inserts the short value into the list at the specified offset
     */
    public void setHeaderShortField(int offset, short value) {
        ensureHeaderListSize(offset + 1);
        headerList.set(offset, value);
    }
    
    /**
     * Inserts the int value into the list at the specified offset
     */
    public void setHeaderIntField(int offset, int value) {
        ensureHeaderListSize(offset + 1);
        headerList.set(offset, value);
    }
    
    /**
     * Inserts the String value into the list at the specified offset
     */
    public void setHeaderStringField(int offset, String value) {
        ensureHeaderListSize(offset + 1);
        headerList.set(offset, value);
    }
    
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
    
    public byte[] getPayload() {
        return payload;
    }
    
    @Override
    public byte[] getCommandPayload() {
        // The override cannot throw a checked exception, so the IOException is rethrown unchecked.
        try {
            return toBytes();
        } catch (IOException ex) {
            throw new RuntimeException("IOException writing payload: " + ex);
        }
    }

    
    /**
     * Header slots are written in list order, and null slots produce no bytes. An offset is a
     * position in the list, not a byte offset. Byte writes 1 byte, Short writes 2 and Integer
     * writes 4, both big-endian. String writes the low 8 bits of each char. Example: Byte at 0,
     * Integer at 5 and nothing else gives 5 bytes.
     */
    private byte[] toBytes() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        BufferedOutputStream bufStream = new BufferedOutputStream(byteStream);
        DataOutputStream dataStream = new DataOutputStream(bufStream);
        
        //write header fields; null fields are skipped
        for (Object item : headerList) {
            if (item != null) {
                if (item instanceof Byte) {
                    dataStream.writeByte(((Byte) item).byteValue());
                } else if (item instanceof Short) {
                    dataStream.writeShort(((Short) item).shortValue());
                } else if (item instanceof Integer) {
                    dataStream.writeInt((Integer) item);
                } else if (item instanceof String){
                    dataStream.writeBytes((String) item);
                } else {
                    throw new IllegalStateException("Header field type unknown");
                }
            }
        }
        
        // Closing flushes the header bytes into byteStream. Closing a ByteArrayOutputStream has no
        // effect, so the payload written through bufStream still lands in byteStream once the
        // flush below runs.
        dataStream.close();

        // A null or empty payload yields a header-only command.
        if (payload != null && payload.length > 0) {
            bufStream.write(payload, 0, payload.length);
        }
        bufStream.flush();

        return byteStream.toByteArray();
    }
    
    /**
     * Grows to 1.5 times the old size, or to minSize if that is larger. New slots are filled with
     * Byte 0, not null, so every unset slot created by growth emits one zero byte. Example: size
     * 20 and offset 25 gives size 30. Slots 20..29 become 0 except 25, which adds 9 zero bytes
     * plus the value.
     */
    private void ensureHeaderListSize(int minSize) {
        if (headerList.size() < minSize) {
            int oldSize = headerList.size();
            int newSize = oldSize + oldSize / 2;
            if (newSize < minSize) {
                newSize = minSize;
            }
            Object[] resizedArray = new Object[newSize];
            for (int i = 0; i < oldSize; i++) {
                resizedArray[i] = headerList.get(i);
            }
            Arrays.fill(resizedArray, oldSize, newSize, Byte.valueOf((byte) 0));
            headerList = Arrays.asList(resizedArray);
        }
    }


}
