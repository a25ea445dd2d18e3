// Stand-in for the maker's protobuf payload (not available here): a payload with its parsed
// message block.
package com.quanora.dil.communication.payload.message;

import com.quanora.payload.proto.HOBOPb;

public class ProtoPayload extends MessagePayload {

    private HOBOPb.MessageBlock messageBlock;

    public ProtoPayload(byte sourceId, byte responseId, byte[] payloadBytes) {
        super(sourceId, responseId, payloadBytes);
    }

    public HOBOPb.MessageBlock getMessageBlock() {
        return messageBlock;
    }

    public void setMessageBlock(HOBOPb.MessageBlock mb) {
        this.messageBlock = mb;
    }
}
