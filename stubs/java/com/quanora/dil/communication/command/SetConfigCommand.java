// Stand-in for the maker's set-configuration command (not available here): sends one config record.
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.HOBOPb;

public class SetConfigCommand extends HoboTalkCommand {

    public SetConfigCommand(ConfigPb.ConfigRecord record) {
        super(HoboTalkCommandDefinition.SET_CONFIGURATION,
                HOBOPb.MessageBlock.newBuilder().addConfig(record).build().toByteArray());
    }
}
