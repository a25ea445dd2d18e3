// Stand-in for the maker's message payload (not available here): the payload bytes of a frame with
// its source and response id.
package com.quanora.dil.communication.payload.message;

import com.google.protobuf.ExtensionRegistry;
import com.quanora.payload.proto.AnalogPb;
import com.quanora.payload.proto.CellModemPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.WifiPb;

public class MessagePayload {

    private final byte sourceId;
    private final byte responseId;
    private final byte[] payloadBytes;

    public MessagePayload(byte sourceId, byte responseId, byte[] payloadBytes) {
        this.sourceId = sourceId;
        this.responseId = responseId;
        this.payloadBytes = payloadBytes;
    }

    /** A registry holding every protobuf extension that a message block may carry. */
    public static ExtensionRegistry initPbExtensions() {
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        ConfigPb.registerAllExtensions(registry);
        WifiPb.registerAllExtensions(registry);
        CellModemPb.registerAllExtensions(registry);
        AnalogPb.registerAllExtensions(registry);
        return registry;
    }

    public byte getSourceId() {
        return sourceId;
    }

    public byte getResponseId() {
        return responseId;
    }

    public byte[] getPayloadBytes() {
        return payloadBytes;
    }
}
