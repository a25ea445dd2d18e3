// Stand-in for the maker's multi-block memory read command (not available here).
// Payload: start address (4 bytes, big-endian), inclusive end address (4 bytes), read options (1 byte).
package com.quanora.dil.communication.command;

import java.nio.ByteBuffer;

public class MultiBlockReadCommand extends HoboTalkCommand {

    public MultiBlockReadCommand(HoboTalkCommandDefinition def, int startAddress, int endAddress, int readOptions) {
        super(def, ByteBuffer.allocate(9).putInt(startAddress).putInt(endAddress).put((byte) readOptions).array());
    }
}
