// Stand-in for the maker's HoboTalk frame parser (not available here): reads one whole frame and
// checks its start bytes, length and checksum.
package com.quanora.dil.communication.codec.parser;

import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.codec.parser.exception.HoboTalkMessageParseException;

import java.nio.ByteBuffer;

public class HoboTalkMessageParser {

    /**
     * @param buf exactly one frame, from its first start byte to its checksum
     * @throws HoboTalkMessageParseException for a frame that is not well formed
     */
    public HoboTalkMessage parse(ByteBuffer buf) {
        byte[] frame = new byte[buf.remaining()];
        buf.get(frame);
        if (frame.length < HoboTalkMessage.FRAME_OVERHEAD
                || frame[0] != HoboTalkMessage.BOF1 || frame[1] != HoboTalkMessage.BOF2) {
            throw new HoboTalkMessageParseException("Not a HoboTalk frame");
        }
        int length = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
        if (length + HoboTalkMessage.FRAME_OVERHEAD != frame.length) {
            throw new HoboTalkMessageParseException("Payload length " + length + " does not fit frame of "
                    + frame.length + " bytes");
        }
        byte sum = HoboTalkMessage.checksum(frame, frame.length - 1);
        if (sum != frame[frame.length - 1]) {
            throw new HoboTalkMessageParseException("Checksum mismatch: expected " + (sum & 0xFF)
                    + ", found " + (frame[frame.length - 1] & 0xFF));
        }
        byte[] payload = new byte[length];
        System.arraycopy(frame, 8, payload, 0, length);
        return new HoboTalkMessage(frame[2], frame[3], frame[7], payload);
    }
}
