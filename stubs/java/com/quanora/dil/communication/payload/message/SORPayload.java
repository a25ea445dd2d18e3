// Stand-in for the maker's session-open response payload (not available here): parses the reply's
// message block and hands out its command response and session-open response.
package com.quanora.dil.communication.payload.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.quanora.dil.communication.codec.parser.exception.HoboTalkMessageParseException;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

public class SORPayload extends ProtoPayload {

    public SORPayload(byte sourceId, byte responseId, byte[] payloadBytes) {
        super(sourceId, responseId, payloadBytes);
        try {
            setMessageBlock(HOBOPb.MessageBlock.parseFrom(payloadBytes, initPbExtensions()));
        } catch (InvalidProtocolBufferException e) {
            throw new HoboTalkMessageParseException("Bad session open response: " + e.getMessage(), e);
        }
    }

    /** @return the first command response, or null when the reply has none */
    public CommandPb.CommandResponse getCommandResponse() {
        HOBOPb.MessageBlock block = getMessageBlock();
        return block.getCmdResponseCount() > 0 ? block.getCmdResponse(0) : null;
    }

    public CommandPb.SessionOpenResp getSessionOpenResponse() {
        CommandPb.CommandResponse response = getCommandResponse();
        return response == null ? CommandPb.SessionOpenResp.getDefaultInstance() : response.getSessionOpenResp();
    }
}
