// Stand-in for the maker's get-configuration command (not available here): asks for all config
// records, or for those of the given UIDs.
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;

import java.util.Collections;
import java.util.List;

public class GetConfigCommand extends HoboTalkCommand {

    public GetConfigCommand(boolean allRecords, List<Integer> uids) {
        super(HoboTalkCommandDefinition.GET_CONFIGURATION,
                requestPayload(CommandPb.CommandRequest.newBuilder().setAllRecords(allRecords)
                        .addAllUid(uids == null ? Collections.<Integer>emptyList() : uids)));
    }
}
