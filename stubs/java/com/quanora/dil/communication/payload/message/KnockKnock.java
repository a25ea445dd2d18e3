// Stand-in for the maker's knock-knock payload (not available here): the classic open's reply,
// [result, session id].
package com.quanora.dil.communication.payload.message;

public class KnockKnock extends MessagePayload {

    public KnockKnock(byte sourceId, byte responseId, byte[] payloadBytes) {
        super(sourceId, responseId, payloadBytes);
    }
}
