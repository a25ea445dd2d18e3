// Stand-in for the maker's HoboTalk command (not available here): a command definition and the
// payload that goes to the device with it.
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

public class HoboTalkCommand {

    private final HoboTalkCommandDefinition definition;
    private final byte[] payload;

    public HoboTalkCommand(HoboTalkCommandDefinition def) {
        this(def, new byte[0]);
    }

    protected HoboTalkCommand(HoboTalkCommandDefinition def, byte[] payload) {
        this.definition = def;
        this.payload = payload;
    }

    /** A protobuf message block carrying one command request. */
    protected static byte[] requestPayload(CommandPb.CommandRequest.Builder request) {
        return HOBOPb.MessageBlock.newBuilder().addCmdRequest(request).build().toByteArray();
    }

    public byte getExpectedResponse() {
        return definition.getResponseId();
    }

    public byte getDestinationId() {
        return definition.getDestinationId();
    }

    public byte getCommandId() {
        return definition.getCommandId();
    }

    /** The bytes that follow the command id in the frame. */
    public byte[] getCommandPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + definition + "]";
    }
}
