// Part of the stand-in for the real RX3000 data logger (see SimulatedRx3000): its logged-data
// memory (address 13: DATA_MULTI_READ) and its data pointers (current and last DFP, wrap count;
// GET_DFP_FROM_DEVICE). The memory size is the device record's memoryConfig.memorySize; the byte
// at each address follows from the seed in the data file.
package sim;

import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;

import java.nio.ByteBuffer;
import java.util.Deque;
import java.util.Map;

import org.apache.log4j.Logger;

class SimMemory {

    private static Logger log = Logger.getLogger(SimMemory.class);

    /** response id of one data fragment of a multi-read */
    private static final byte FRAGMENT_RESPONSE_ID = 3;
    /** data bytes in one fragment */
    private static final int FRAGMENT_SIZE = 512;
    /** status of a multi-read whose range is not inside the memory */
    private static final int OUT_OF_RANGE = 1;

    private final SimConfig config;
    private final int seed;
    private int currentDfp;
    private final int lastDfp;
    private final int wrapCount;
    private int readFailure;
    private boolean losesFragment;

    SimMemory(SimConfig config, Map<String, String> settings) {
        this.config = config;
        seed = Integer.decode(settings.get("memory.seed"));
        currentDfp = Integer.decode(settings.get("memory.currentDfp"));
        lastDfp = Integer.decode(settings.get("memory.lastDfp"));
        wrapCount = Integer.decode(settings.get("memory.wrapCount"));
        readFailure = Integer.decode(settings.get("memory.readFailure"));
    }

    void setReadFailure(int status) {
        readFailure = status;
    }

    void setLosesFragment(boolean loses) {
        losesFragment = loses;
    }

    void setCurrentDfp(int dfp) {
        currentDfp = dfp;
    }

    /** The logged bytes from start up to end (exclusive). */
    byte[] read(int start, int end) {
        byte[] bytes = new byte[end - start];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = byteAt(start + i);
        }
        return bytes;
    }

    /** Puts the data pointers into a session-open response. */
    void describe(CommandPb.SessionOpenResp.Builder open) {
        open.setCurrentDfp(currentDfp).setLastDfp(lastDfp).setWrapCount(wrapCount);
    }

    /** Adds the replies to a memory command; false for any other command. */
    boolean answer(HoboTalkMessage cmd, Deque<byte[]> replies) {
        if (SimulatedRx3000.is(cmd, HoboTalkCommandDefinition.DATA_MULTI_READ)) {
            multiRead(cmd, replies);
        } else if (SimulatedRx3000.is(cmd, HoboTalkCommandDefinition.GET_DFP_FROM_DEVICE)) {
            replies.add(SimulatedRx3000.respond(cmd, HoboTalkCommandDefinition.GET_DFP_FROM_DEVICE,
                    CommandPb.CommandResponse.newBuilder().setOpStatus(CommandPb.OperationStatus.SUCCESS)
                            .setGetDfpResp(CommandPb.GetDfpResp.newBuilder().setDfp(currentDfp))));
        } else {
            return false;
        }
        return true;
    }

    /** Fragments [address, data] of the inclusive range (less the second if set to lose it), then the status byte. */
    private void multiRead(HoboTalkMessage cmd, Deque<byte[]> replies) {
        ByteBuffer request = ByteBuffer.wrap(cmd.getPayloadBytes());
        int start = request.getInt();
        int end = request.getInt();
        int status = readFailure;
        if (start < 0 || start > end || end >= memorySize()) {
            status = OUT_OF_RANGE;
        }
        for (int address = start; status == 0 && address <= end; address += FRAGMENT_SIZE) {
            if (losesFragment && address == start + FRAGMENT_SIZE) {
                continue;
            }
            byte[] data = read(address, Math.min(address + FRAGMENT_SIZE, end + 1));
            replies.add(SimulatedRx3000.reply(cmd, FRAGMENT_RESPONSE_ID,
                    ByteBuffer.allocate(4 + data.length).putInt(address).put(data).array()));
        }
        log.info("Multi-read 0x" + Integer.toHexString(start) + "-0x" + Integer.toHexString(end)
                + ", status " + status);
        replies.add(SimulatedRx3000.reply(cmd, HoboTalkCommandDefinition.DATA_MULTI_READ.getResponseId(),
                new byte[] {(byte) status}));
    }

    private int memorySize() {
        return config.record(0).getInfo().getExtension(ConfigPb.DeviceInfo.device).getMemoryConfig().getMemorySize();
    }

    /** The logged byte at the address: a hash of the address and the seed. */
    private byte byteAt(int address) {
        int x = (address + seed) * 0x9E3779B1;
        return (byte) (x ^ (x >>> 16));
    }
}
