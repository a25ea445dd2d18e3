// Stand-in for the maker's HoboTalk command table (not available here): every command's destination
// address, command id and the response id that the device answers with, in this one place.
package com.quanora.dil.communication.command;

public enum HoboTalkCommandDefinition {
    // system (destination 0)
    GET_SYSID(0, 0x01, 0x41),
    OPEN_HT_SYS(0, 0x02, 66),
    CLOSE_HT_SYS(0, 0x03, 0x43),
    SESSION_OPEN_WITH_PROTOCOL_DATA(0, 0x0C, 76),
    // configuration (protobuf, destination 11)
    GET_CONFIGURATION(11, 0x01, 0x41),
    SET_CONFIGURATION(11, 0x02, 0x42),
    GET_SENSOR_HEADER(11, 0x03, 0x43),
    GET_DFP_FROM_DEVICE(11, 0x04, 0x44),
    // logged data (destination 13); fragments come back with response id 3
    DATA_MULTI_READ(13, 0x01, 0x41),
    // measurements (protobuf, destination 14)
    GET_LATEST_MEASUREMENTS(14, 0x01, 0x41),
    // xPico Ethernet module (ASCII, destination 7); the start reply's first character '*' is its id
    START_PICO_CONFIGURE(7, 0x01, '*'),
    SEND_PICO_CONFIG_MESSAGE(7, 0x02, 0x00),
    END_PICO_CONFIGURE(7, 0x03, 0x43);

    private final byte destinationId;
    private final byte commandId;
    private final byte responseId;

    HoboTalkCommandDefinition(int destinationId, int commandId, int responseId) {
        this.destinationId = (byte) destinationId;
        this.commandId = (byte) commandId;
        this.responseId = (byte) responseId;
    }

    public byte getDestinationId() {
        return destinationId;
    }

    public byte getCommandId() {
        return commandId;
    }

    public byte getResponseId() {
        return responseId;
    }
}
