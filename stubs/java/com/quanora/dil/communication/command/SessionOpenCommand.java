// Stand-in for the maker's protobuf session-open command (not available here). The override form
// takes over a session that another client holds.
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;

public class SessionOpenCommand extends HoboTalkCommand {

    public SessionOpenCommand() {
        this(false);
    }

    public SessionOpenCommand(boolean override) {
        super(HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA,
                requestPayload(CommandPb.CommandRequest.newBuilder().setSessionOverride(override)));
    }
}
