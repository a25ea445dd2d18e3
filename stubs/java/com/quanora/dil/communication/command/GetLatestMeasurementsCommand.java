// Stand-in for the maker's get-latest-measurements command (not available here): asks for the
// latest data point of every sensor, or of the given UIDs.
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;

import java.util.List;

public class GetLatestMeasurementsCommand extends HoboTalkCommand {

    public GetLatestMeasurementsCommand(boolean allSensors, List<Integer> uids) {
        super(HoboTalkCommandDefinition.GET_LATEST_MEASUREMENTS,
                requestPayload(CommandPb.CommandRequest.newBuilder().setAllRecords(allSensors).addAllUid(uids)));
    }
}
