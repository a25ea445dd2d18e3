// Stand-in for the real RX3000 data logger and its native USB driver (not available here): a
// simulated logger behind MacUSBDriverXface that answers each HoboTalk command frame from its own
// state. The state comes from the data file sim/rx3000.txtpb on the classpath (its top comment
// gives the format) and can be changed by the setters below.
//
// Components: the system (address 0, in this class: sessions), the configuration (11) and the
// measurements (14) in SimConfig, the logged memory (13, with the DFP) in SimMemory, and the
// xPico Ethernet module (7) in SimXpico. A reply frame's source is the answering component (the
// command's destination) and its destination the host's session id (the command's source).
package sim;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.quanora.devicecomm.usb.driver.MacUSBDriverXface;
import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.codec.parser.HoboTalkMessageParser;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.HOBOPb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SimulatedRx3000 implements MacUSBDriverXface {

    private static Logger log = Logger.getLogger(SimulatedRx3000.class);

    /** the data file, on the classpath */
    public static final String DATA_FILE = "/sim/rx3000.txtpb";

    /** a "key = value" line of the data file; every other line is protobuf text */
    private static final Pattern SETTING = Pattern.compile("^([A-Za-z][\\w.]*)\\s*=(.*)$");

    /** open error: the session is held by another client (HobotalkSystemHandler's CGM codes) */
    public static final int CGM_OFF_SESSION_ACTIVE = 1;

    /** classic open results [result, session id] */
    private static final byte OPEN_SUCCESS = 0;
    private static final byte OPEN_BUSY = 1;
    private static final byte OPEN_FAILURE = 2;

    /** highest session id handed out before counting from 1 again */
    private static final int LAST_SESSION_ID = 0x7E;

    /** bytes in one USB report */
    private static final int REPORT_SIZE = 64;
    /** what open answers when refused (not zero, as the driver interface gives for a failure) */
    private static final short OPEN_REFUSED = -1;

    private final SimConfig config;
    private final SimMemory memory;
    private final SimXpico xpico;

    /** replies of the last command that receiveMessage has not handed out yet */
    private final Deque<byte[]> pending = new ArrayDeque<byte[]>();
    private final Set<Integer> openHandles = new HashSet<Integer>();
    /** how many commands of each kind the logger has taken */
    private final Map<HoboTalkCommandDefinition, Integer> received =
            new EnumMap<HoboTalkCommandDefinition, Integer>(HoboTalkCommandDefinition.class);
    private final int locationId;

    private boolean silent;
    private boolean openRefused;
    /** the next follow-on reply breaks off after its first report */
    private boolean breaksOff;
    /** a reply broke off: the next read gets nothing */
    private boolean brokenOff;
    private boolean sessionHeldByOther;
    private int openFailureCode;
    private int nextSessionId;
    /** the session id of the open session, 0 when none is open */
    private byte sessionId;
    private final int rssi;
    private final CommandPb.StationState stationState;
    private final CommandPb.PowerResetReason powerResetReason;

    /** A logger in the state that the data file gives. */
    public SimulatedRx3000() {
        Map<String, String> settings = new HashMap<String, String>();
        HOBOPb.MessageBlock.Builder state = HOBOPb.MessageBlock.newBuilder();
        readDataFile(settings, state);
        config = new SimConfig(state.build(), settings);
        memory = new SimMemory(config, settings);
        xpico = new SimXpico(settings);
        locationId = Integer.decode(setting(settings, "usb.locationId"));
        silent = Boolean.parseBoolean(setting(settings, "silent"));
        sessionHeldByOther = Boolean.parseBoolean(setting(settings, "session.heldByOther"));
        openFailureCode = Integer.decode(setting(settings, "session.openFailure"));
        nextSessionId = Integer.decode(setting(settings, "session.firstId"));
        rssi = Integer.decode(setting(settings, "station.rssi"));
        stationState = CommandPb.StationState.valueOf(setting(settings, "station.state"));
        powerResetReason = CommandPb.PowerResetReason.valueOf(setting(settings, "station.powerResetReason"));
        log.info("Simulated RX3000 " + config.record(0).getInfo().getSerialNumber() + " ready");
    }

    //
    // Settings for tests
    //

    /** When set, the logger answers nothing (every call returns 0 bytes), as if it timed out. */
    public synchronized void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** When set, the driver cannot open any handle. */
    public synchronized void setOpenRefused(boolean refused) {
        this.openRefused = refused;
    }

    /**
     * When set, the next reply that follows a command's first reply and is longer than one USB
     * report stops after that report: the rest never comes, as if the logger timed out mid-reply.
     */
    public synchronized void setReplyBreaksOff(boolean breaksOff) {
        this.breaksOff = breaksOff;
    }

    /** When set, a plain open fails with error 1 (classic: busy); an override open takes over. */
    public synchronized void setSessionHeldByOther(boolean held) {
        this.sessionHeldByOther = held;
    }

    /** A CGM error code (1-4) that every open reports, or 0 for none. */
    public synchronized void setOpenFailureCode(int code) {
        this.openFailureCode = code;
    }

    /** A status byte (non-zero) that every DATA_MULTI_READ ends with, or 0 for none. */
    public synchronized void setMultiReadFailure(int status) {
        memory.setReadFailure(status);
    }

    /** When set, every DATA_MULTI_READ leaves out its second data fragment. */
    public synchronized void setMultiReadLosesFragment(boolean loses) {
        memory.setLosesFragment(loses);
    }

    /** The logger has logged data up to this address, its new current DFP. */
    public synchronized void setCurrentDfp(int dfp) {
        memory.setCurrentDfp(dfp);
    }

    /** A copy of the logged memory from start up to end (exclusive). */
    public synchronized byte[] readMemory(int start, int end) {
        return memory.read(start, end);
    }

    /** When set, every xPico write arrives with one digit changed and is refused as a bad record. */
    public synchronized void setXpicoLineNoise(boolean noise) {
        xpico.setLineNoise(noise);
    }

    /** When set, the logger has no config records to send (GET_CONFIGURATION answers a failure). */
    public synchronized void setConfigWithheld(boolean withheld) {
        config.setWithheld(withheld);
    }

    /** The stored config record of that UID, or null. */
    public synchronized ConfigPb.ConfigRecord getConfigRecord(int uid) {
        return config.record(uid);
    }

    /** How many commands of that kind the logger has taken. */
    public synchronized int getReceivedCount(HoboTalkCommandDefinition def) {
        Integer count = received.get(def);
        return count == null ? 0 : count;
    }

    /** A copy of the xPico setup record (0 or 3). */
    public synchronized byte[] getXpicoSetupRecord(int id) {
        return xpico.setupRecord(id);
    }

    //
    // MacUSBDriverXface
    //

    public synchronized short open(int handle) {
        if (openRefused) {
            return OPEN_REFUSED;
        }
        openHandles.add(handle);
        return 0;
    }

    public synchronized short close(int handle) {
        return (short) (openHandles.remove(handle) ? 0 : 1);
    }

    public synchronized short isOpen(int handle) {
        return (short) (openHandles.contains(handle) ? 1 : 0);
    }

    public int executeCommand(int handle, byte[] command, byte[] replyBuf, short timeout) {
        return executeCommand3(handle, command, replyBuf, timeout);
    }

    /** Takes one command frame, answers it, and hands out its first reply. */
    public synchronized int executeCommand3(int handle, byte[] command, byte[] replyBuf, int timeout) {
        pending.clear();
        brokenOff = false;
        if (silent) {
            log.info("Silent: no answer to the command");
            return 0;
        }
        HoboTalkMessage cmd;
        try {
            // the command array may run past the frame, whose length is in its header
            int length = (((command[4] & 0xFF) << 8) | (command[5] & 0xFF)) + HoboTalkMessage.FRAME_OVERHEAD;
            cmd = new HoboTalkMessageParser().parse(ByteBuffer.wrap(command, 0, Math.min(length, command.length)));
            log.debug("Command " + cmd);
            for (HoboTalkCommandDefinition def : HoboTalkCommandDefinition.values()) {
                if (is(cmd, def)) {
                    received.merge(def, 1, Integer::sum);
                }
            }
            if (!answerSystem(cmd) && !config.answer(cmd, pending) && !memory.answer(cmd, pending)
                    && !xpico.answer(cmd, pending)) {
                log.warn("No component answers " + cmd + " with command id " + cmd.getResponseId());
            }
        } catch (RuntimeException | InvalidProtocolBufferException e) {
            log.warn("Cannot take the command: " + e);
            pending.clear();
        }
        return handOut(replyBuf, Integer.MAX_VALUE);
    }

    /** Hands out the next reply whole (or its first report if set to break off), or returns 0 when none is left. */
    public synchronized int receiveMessage(int handle, byte[] replyBuf, int timeout) {
        if (brokenOff) {
            brokenOff = false;
            return 0;
        }
        brokenOff = breaksOff && !silent && pending.peek() != null && pending.peek().length > REPORT_SIZE;
        breaksOff &= !brokenOff;
        return handOut(replyBuf, brokenOff ? REPORT_SIZE : Integer.MAX_VALUE);
    }

    /** Copies the next reply, up to max bytes, into replyBuf; 0 when none is left. */
    private int handOut(byte[] replyBuf, int max) {
        byte[] reply = silent ? null : pending.poll();
        if (reply == null) {
            return 0;
        }
        int length = Math.min(reply.length, max);
        System.arraycopy(reply, 0, replyBuf, 0, length);
        return length;
    }

    public int getLocationID(short deviceIndex) {
        // one logger is attached
        return deviceIndex == 1 ? locationId : 0;
    }

    //
    // The system component (address 0)
    //

    private boolean answerSystem(HoboTalkMessage cmd) throws InvalidProtocolBufferException {
        if (is(cmd, HoboTalkCommandDefinition.OPEN_HT_SYS)) {
            byte result = OPEN_SUCCESS;
            if (sessionHeldByOther || openFailureCode == CGM_OFF_SESSION_ACTIVE) {
                result = OPEN_BUSY;
            } else if (openFailureCode != 0) {
                result = OPEN_FAILURE;
            }
            byte id = result == OPEN_SUCCESS ? newSession() : 0;
            pending.add(new HoboTalkMessage(cmd.getDestinationAddress(), result == OPEN_SUCCESS ? id
                    : cmd.getSourceAddress(), HoboTalkCommandDefinition.OPEN_HT_SYS.getResponseId(),
                    new byte[] {result, id}).toBytes());
        } else if (is(cmd, HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA)) {
            openProtobuf(cmd);
        } else if (is(cmd, HoboTalkCommandDefinition.GET_SYSID)) {
            byte[] serial = config.record(0).getInfo().getSerialNumber().getBytes(StandardCharsets.US_ASCII);
            pending.add(reply(cmd, HoboTalkCommandDefinition.GET_SYSID.getResponseId(), serial));
        } else if (is(cmd, HoboTalkCommandDefinition.CLOSE_HT_SYS)) {
            log.info("Session 0x" + Integer.toHexString(sessionId & 0xFF) + " closed");
            sessionId = 0;
            pending.add(reply(cmd, HoboTalkCommandDefinition.CLOSE_HT_SYS.getResponseId(), new byte[0]));
        } else {
            return false;
        }
        return true;
    }

    private void openProtobuf(HoboTalkMessage cmd) throws InvalidProtocolBufferException {
        boolean override = SimConfig.request(cmd).getSessionOverride();
        int error = openFailureCode;
        if (error == 0 && sessionHeldByOther && !override) {
            error = CGM_OFF_SESSION_ACTIVE;
        }
        CommandPb.CommandResponse.Builder response = CommandPb.CommandResponse.newBuilder();
        byte destination = cmd.getSourceAddress();
        if (error != 0) {
            response.setOpStatus(CommandPb.OperationStatus.FAILURE).addError(CommandPb.ErrorResponse.newBuilder()
                    .setError(error).setDescription("Session open refused, CGM status " + error));
        } else {
            sessionHeldByOther = false;
            destination = newSession();
            CommandPb.SessionOpenResp.Builder open = CommandPb.SessionOpenResp.newBuilder().setRssi(rssi)
                    .setStationState(stationState).setCurrentTime(clock()).setPowerResetReason(powerResetReason);
            memory.describe(open);
            response.setOpStatus(CommandPb.OperationStatus.SUCCESS).setSessionOpenResp(open);
        }
        byte[] payload = HOBOPb.MessageBlock.newBuilder().addCmdResponse(response).build().toByteArray();
        pending.add(new HoboTalkMessage(cmd.getDestinationAddress(), destination,
                HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA.getResponseId(), payload).toBytes());
    }

    /** Opens a new session (ending any other) and returns its id. */
    private byte newSession() {
        sessionId = (byte) nextSessionId;
        nextSessionId = nextSessionId >= LAST_SESSION_ID ? 1 : nextSessionId + 1;
        log.info("Session 0x" + Integer.toHexString(sessionId) + " open");
        return sessionId;
    }

    //
    // Shared by the components
    //

    /** The logger's clock: seconds since 1970. */
    static int clock() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Whether the command frame is that command. */
    static boolean is(HoboTalkMessage cmd, HoboTalkCommandDefinition def) {
        return cmd.getDestinationAddress() == def.getDestinationId() && cmd.getResponseId() == def.getCommandId();
    }

    /** A reply frame from the command's component to the command's sender. */
    static byte[] reply(HoboTalkMessage cmd, byte responseId, byte[] payload) {
        return new HoboTalkMessage(cmd.getDestinationAddress(), cmd.getSourceAddress(), responseId, payload).toBytes();
    }

    /** A reply frame with a message block after the given block header bytes. */
    static byte[] reply(HoboTalkMessage cmd, byte responseId, byte[] header, HOBOPb.MessageBlock block) {
        byte[] body = block.toByteArray();
        return reply(cmd, responseId, ByteBuffer.allocate(header.length + body.length).put(header).put(body).array());
    }

    /** A reply frame with a message block holding one command response. */
    static byte[] respond(HoboTalkMessage cmd, HoboTalkCommandDefinition def,
            CommandPb.CommandResponse.Builder response) {
        return reply(cmd, def.getResponseId(), new byte[0],
                HOBOPb.MessageBlock.newBuilder().addCmdResponse(response).build());
    }

    private static String setting(Map<String, String> settings, String key) {
        String value = settings.get(key);
        if (value == null) {
            throw new IllegalStateException("Data file " + DATA_FILE + " lacks the setting " + key);
        }
        return value;
    }

    /** Splits the data file into its settings and its protobuf text. */
    private static void readDataFile(Map<String, String> settings, HOBOPb.MessageBlock.Builder state) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SimulatedRx3000.class.getResourceAsStream(DATA_FILE), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                Matcher m = SETTING.matcher(line);
                if (m.matches()) {
                    // a key on several lines: the values are joined
                    settings.merge(m.group(1), m.group(2).trim(), (a, b) -> a + " " + b);
                } else {
                    text.append(line).append('\n');
                }
            }
            TextFormat.merge(text, MessagePayload.initPbExtensions(), state);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read data file " + DATA_FILE + ": " + e.getMessage(), e);
        }
    }
}
