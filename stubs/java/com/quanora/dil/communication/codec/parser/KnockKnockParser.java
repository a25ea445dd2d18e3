// Stand-in for the maker's knock-knock parser (not available here).
package com.quanora.dil.communication.codec.parser;

import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.payload.message.KnockKnock;

import java.nio.ByteBuffer;

public class KnockKnockParser {

    /** The payload must hold at least the result and the session id. */
    public KnockKnock parse(byte sourceAddress, byte responseId, ByteBuffer payload) throws PayloadParseException {
        if (payload.remaining() < 2) {
            throw new PayloadParseException("Knock-knock payload too short: " + payload.remaining() + " bytes");
        }
        byte[] bytes = new byte[payload.remaining()];
        payload.get(bytes);
        return new KnockKnock(sourceAddress, responseId, bytes);
    }
}
