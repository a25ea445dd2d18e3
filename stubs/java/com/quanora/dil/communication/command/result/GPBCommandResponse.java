// Stand-in for the maker's protobuf command response reader (not available here): the first
// command response of a reply's message block.
package com.quanora.dil.communication.command.result;

import com.google.protobuf.InvalidProtocolBufferException;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

public class GPBCommandResponse {

    private final CommandPb.CommandResponse commandResponse;

    public GPBCommandResponse(byte[] payload) throws InvalidProtocolBufferException {
        HOBOPb.MessageBlock block = HOBOPb.MessageBlock.parseFrom(payload, MessagePayload.initPbExtensions());
        commandResponse = block.getCmdResponseCount() > 0 ? block.getCmdResponse(0) : null;
    }

    public CommandPb.CommandResponse getCommandResponse() {
        return commandResponse;
    }
}
