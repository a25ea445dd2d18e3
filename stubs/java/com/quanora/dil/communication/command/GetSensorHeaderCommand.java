// Stand-in for the maker's get-sensor-header command (not available here): asks for the header of
// the smart sensor with the given UID.
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;

public class GetSensorHeaderCommand extends HoboTalkCommand {

    public GetSensorHeaderCommand(int uid) {
        super(HoboTalkCommandDefinition.GET_SENSOR_HEADER,
                requestPayload(CommandPb.CommandRequest.newBuilder().addUid(uid)));
    }
}
