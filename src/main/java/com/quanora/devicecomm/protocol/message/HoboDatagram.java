package com.quanora.devicecomm.protocol.message;

import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.payload.message.MessagePayload;

/**
 * Bundles together a HoboTalkMessage with its MessagePayload
 * and DatagramBlock, and exposes accessors for all the contained fields.
 * The message is valid only when both the header and the payload are set;
 * the block option may be null.
 */
public class HoboDatagram
{
    // HOBOtalk message header
    private HoboTalkMessage header;
    
    // HOBOtalk message payload
    private MessagePayload payload;
    
    // Block option header, if present in the original UDP datagram
    private DatagramBlock blockOption;
    
    /**
     * The block option is not checked, because it may be null.
     */
    public boolean isValidMessage()
    {
        return (header != null && payload != null);
    }
    
    public byte[] getPayloadBytes()
    {
        // A missing payload yields an empty array, so callers can take its length without a null
        // check.
        return payload == null ? new byte[0] : payload.getPayloadBytes();
    }
    
    public HoboTalkMessage getHeader()
    {
        return header;
    }
    
    public void setHeader(HoboTalkMessage header)
    {
        this.header = header;
    }
    
    public MessagePayload getPayload()
    {
        return payload;
    }
    
    /**
     * Sets the payload to the given value.  The header is not updated.
     * @param payload
     */
    public void setPayload(MessagePayload payload)
    {
        this.payload = payload;
    }
    
    public DatagramBlock getBlockOption()
    {
        return blockOption;
    }
    
    public void setBlockOption(DatagramBlock block)
    {
        blockOption = block;
    }

    /**
     * Shifts all the payload bytes by 1, inserting the header's
     * response id as the first payload byte, and sets the
     * response id to 0x00.  The payload, the header's responseId
     * field, and the header's payload field are all updated accordingly.
     */
    public void moveResponseId()
    {
        // Requires both header and payload to be non-null. Example: a 4-byte payload with response
        // id 0x2A becomes 5 bytes starting with 0x2A.
        byte bogusId = header.getResponseId();
        byte[] srcbytes = payload.getPayloadBytes();
        byte[] prefixed = new byte[srcbytes.length+1];
        prefixed[0] = bogusId;
        System.arraycopy(srcbytes, 0, prefixed, 1, srcbytes.length);
        // Keeps the source id, clears the response id, and gives the header the same array, so
        // header and payload stay in step.
        payload = new MessagePayload(payload.getSourceId(), (byte)0x00, prefixed);
        header.setResponseId((byte)0x00);
        header.setPayloadBytes(prefixed);
    }
}
