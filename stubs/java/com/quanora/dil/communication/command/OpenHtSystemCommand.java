// Stand-in for the maker's classic HoboTalk open command (not available here); the device answers
// with a knock-knock reply [result, session id].
package com.quanora.dil.communication.command;

public class OpenHtSystemCommand extends HoboTalkCommand {

    public OpenHtSystemCommand() {
        super(HoboTalkCommandDefinition.OPEN_HT_SYS);
    }
}
