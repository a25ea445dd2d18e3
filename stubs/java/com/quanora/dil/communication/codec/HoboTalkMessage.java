// Stand-in for the maker's HoboTalk message (not available here): one frame's header fields and
// payload, and the frame bytes with their checksum.
//
// Frame: 0xC0 0xFD, source, destination, payload length (2 bytes, big-endian), 0, id, payload,
// checksum = sum of the bytes from the source address to the end of the payload, modulo 256.
package com.quanora.dil.communication.codec;

public class HoboTalkMessage {

    public static final byte BOF1 = (byte) 0xC0;
    public static final byte BOF2 = (byte) 0xFD;
    /** bytes of a frame that are not payload */
    public static final int FRAME_OVERHEAD = 9;

    private byte sourceAddress;
    private byte destinationAddress;
    private byte responseId;
    private byte[] payloadBytes;

    /**
     * @param id the command id (to the device) or the response id (from the device)
     */
    public HoboTalkMessage(byte sourceAddress, byte destinationAddress, byte id, byte[] payloadBytes) {
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.responseId = id;
        this.payloadBytes = payloadBytes;
    }

    /** The checksum of frame bytes from index 2 up to (not including) end. */
    public static byte checksum(byte[] frame, int end) {
        int sum = 0;
        for (int i = 2; i < end; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum;
    }

    /** The whole frame, checksum included. */
    public byte[] toBytes() {
        byte[] frame = new byte[payloadBytes.length + FRAME_OVERHEAD];
        frame[0] = BOF1;
        frame[1] = BOF2;
        frame[2] = sourceAddress;
        frame[3] = destinationAddress;
        frame[4] = (byte) (payloadBytes.length >> 8);
        frame[5] = (byte) payloadBytes.length;
        frame[7] = responseId;
        System.arraycopy(payloadBytes, 0, frame, 8, payloadBytes.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        return frame;
    }

    public byte getSourceAddress() {
        return sourceAddress;
    }

    public byte getDestinationAddress() {
        return destinationAddress;
    }

    public byte getResponseId() {
        return responseId;
    }

    public void setResponseId(byte id) {
        this.responseId = id;
    }

    public byte[] getPayloadBytes() {
        return payloadBytes;
    }

    public void setPayloadBytes(byte[] b) {
        this.payloadBytes = b;
    }

    @Override
    public String toString() {
        return "HoboTalkMessage[src=" + sourceAddress + ", dst=" + destinationAddress + ", id=" + responseId
                + ", payload=" + payloadBytes.length + " bytes]";
    }
}
