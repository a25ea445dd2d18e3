// Part of the stand-in for the real RX3000 data logger (see SimulatedRx3000): its configuration
// records (address 11: get and set configuration, smart-sensor headers) and its latest
// measurements (address 14).
package sim;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.quanora.devicecomm.usb.driver.HoboPort;
import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.payload.proto.AnalogPb;
import com.quanora.payload.proto.CellModemPb;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.DataPb;
import com.quanora.payload.proto.HOBOPb;
import com.quanora.payload.proto.WifiPb;
import com.quanora.util.datatype.ByteUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

class SimConfig {

    private static Logger log = Logger.getLogger(SimConfig.class);

    /** error codes of a refused SET_CONFIGURATION or GET_SENSOR_HEADER */
    static final int NO_SUCH_COMPONENT = 1;
    static final int SETTINGS_DO_NOT_FIT = 2;

    /** the largest message block that fits a reply frame after the 2-byte block header */
    private static final int MAX_BLOCK = HoboPort.RESPONSE_BUFFER_SIZE - HoboTalkMessage.FRAME_OVERHEAD - 2;

    /** config records by UID */
    private final Map<Integer, ConfigPb.ConfigRecord> records = new TreeMap<Integer, ConfigPb.ConfigRecord>();
    /** the latest reading of each sensor by UID: value or rawValue */
    private final Map<Integer, DataPb.SensorData> readings = new TreeMap<Integer, DataPb.SensorData>();
    /** smart-sensor headers by UID (settings "header.UID") */
    private final Map<Integer, byte[]> headers = new HashMap<Integer, byte[]>();
    /** set: GET_CONFIGURATION finds no records to send */
    private boolean withheld;

    SimConfig(HOBOPb.MessageBlock state, Map<String, String> settings) {
        for (ConfigPb.ConfigRecord record : state.getConfigList()) {
            records.put(record.getUid(), record);
        }
        for (DataPb.SensorData reading : state.getSensorDataList()) {
            readings.put(reading.getUid(), reading);
        }
        for (Map.Entry<String, String> e : settings.entrySet()) {
            if (e.getKey().startsWith("header.")) {
                headers.put(Integer.valueOf(e.getKey().substring("header.".length())),
                        ByteUtilities.hexToBytes(e.getValue().replaceAll("\\s", "")));
            }
        }
    }

    ConfigPb.ConfigRecord record(int uid) {
        return records.get(uid);
    }

    void setWithheld(boolean withheld) {
        this.withheld = withheld;
    }

    /** The command request of a protobuf command (the default one if it has none). */
    static CommandPb.CommandRequest request(HoboTalkMessage cmd) throws InvalidProtocolBufferException {
        HOBOPb.MessageBlock block = HOBOPb.MessageBlock.parseFrom(cmd.getPayloadBytes());
        return block.getCmdRequestCount() > 0 ? block.getCmdRequest(0) : CommandPb.CommandRequest.getDefaultInstance();
    }

    /** Adds the replies to a configuration or measurement command; false for any other command. */
    boolean answer(HoboTalkMessage cmd, Deque<byte[]> replies) throws InvalidProtocolBufferException {
        if (SimulatedRx3000.is(cmd, HoboTalkCommandDefinition.GET_CONFIGURATION)) {
            getConfiguration(cmd, request(cmd), replies);
        } else if (SimulatedRx3000.is(cmd, HoboTalkCommandDefinition.SET_CONFIGURATION)) {
            HOBOPb.MessageBlock block = HOBOPb.MessageBlock.parseFrom(cmd.getPayloadBytes(),
                    MessagePayload.initPbExtensions());
            replies.add(SimulatedRx3000.respond(cmd, HoboTalkCommandDefinition.SET_CONFIGURATION,
                    setConfiguration(block.getConfig(0))));
        } else if (SimulatedRx3000.is(cmd, HoboTalkCommandDefinition.GET_SENSOR_HEADER)) {
            int uid = request(cmd).getUid(0);
            CommandPb.CommandResponse.Builder response = CommandPb.CommandResponse.newBuilder();
            if (headers.containsKey(uid)) {
                response.setOpStatus(CommandPb.OperationStatus.SUCCESS).setGetSensorHeaderResp(
                        CommandPb.GetSensorHeaderResp.newBuilder().setHeader(ByteString.copyFrom(headers.get(uid))));
            } else {
                failure(response, NO_SUCH_COMPONENT, "No smart sensor with UID " + uid);
            }
            replies.add(SimulatedRx3000.respond(cmd, HoboTalkCommandDefinition.GET_SENSOR_HEADER, response));
        } else if (SimulatedRx3000.is(cmd, HoboTalkCommandDefinition.GET_LATEST_MEASUREMENTS)) {
            latestMeasurements(cmd, request(cmd), replies);
        } else {
            return false;
        }
        return true;
    }

    /**
     * All records asked for, in UID order, packed into as many blocks as the frame size needs; one
     * block with a failure response when there is none to send.
     */
    private void getConfiguration(HoboTalkMessage cmd, CommandPb.CommandRequest request, Deque<byte[]> replies) {
        List<HOBOPb.MessageBlock> blocks = new ArrayList<HOBOPb.MessageBlock>();
        HOBOPb.MessageBlock.Builder block = HOBOPb.MessageBlock.newBuilder();
        for (ConfigPb.ConfigRecord record : records.values()) {
            if (withheld || !request.getAllRecords() && !request.getUidList().contains(record.getUid())) {
                continue;
            }
            if (block.getConfigCount() > 0 && block.clone().addConfig(record).build().getSerializedSize() > MAX_BLOCK) {
                blocks.add(block.build());
                block = HOBOPb.MessageBlock.newBuilder();
            }
            block.addConfig(record);
        }
        if (block.getConfigCount() == 0) {
            CommandPb.CommandResponse.Builder response = CommandPb.CommandResponse.newBuilder();
            failure(response, NO_SUCH_COMPONENT, "No config records to send");
            block.addCmdResponse(response);
        }
        blocks.add(block.build());
        for (int i = 0; i < blocks.size(); i++) {
            byte[] header = {(byte) i, (byte) (i < blocks.size() - 1 ? 1 : 0)};
            replies.add(SimulatedRx3000.reply(cmd, HoboTalkCommandDefinition.GET_CONFIGURATION.getResponseId(),
                    header, blocks.get(i)));
        }
        log.info("Configuration sent in " + blocks.size() + " blocks");
    }

    /** Takes the record's set fields into the stored record of its UID, if it fits that component. */
    private CommandPb.CommandResponse.Builder setConfiguration(ConfigPb.ConfigRecord record) {
        CommandPb.CommandResponse.Builder response = CommandPb.CommandResponse.newBuilder();
        ConfigPb.ConfigRecord stored = records.get(record.getUid());
        String misfit = null;
        if (stored == null) {
            failure(response, NO_SUCH_COMPONENT, "No component with UID " + record.getUid());
        } else if ((misfit = misfit(stored, record.getSettings())) != null) {
            failure(response, SETTINGS_DO_NOT_FIT, misfit);
        } else {
            records.put(record.getUid(), (ConfigPb.ConfigRecord) merge(stored, record));
            response.setOpStatus(CommandPb.OperationStatus.SUCCESS);
            log.info("Configuration of UID " + record.getUid() + " changed");
        }
        return response;
    }

    /**
     * The stored message with the fields that the update sets: a set message merged the same way,
     * any other set field (a repeated one too) replacing the stored one. Unset fields stay.
     */
    private static Message merge(Message stored, Message update) {
        Message.Builder merged = stored.toBuilder();
        for (Map.Entry<Descriptors.FieldDescriptor, Object> e : update.getAllFields().entrySet()) {
            Descriptors.FieldDescriptor field = e.getKey();
            Object value = e.getValue();
            if (!field.isRepeated() && field.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE
                    && stored.hasField(field)) {
                value = merge((Message) stored.getField(field), (Message) value);
            }
            merged.setField(field, value);
        }
        return merged.build();
    }

    /** Why the settings do not fit the component, or null if they do. */
    private static String misfit(ConfigPb.ConfigRecord stored, ConfigPb.ComponentSettings settings) {
        ConfigPb.ComponentInfo info = stored.getInfo();
        ConfigPb.ComponentType type = info.getComponentType();
        if (settings.hasExtension(ConfigPb.DeviceSettings.device) && type != ConfigPb.ComponentType.DEVICE) {
            return "Device settings for a " + type;
        }
        if (settings.hasExtension(ConfigPb.ModuleSettings.module)) {
            ConfigPb.ModuleSettings module = settings.getExtension(ConfigPb.ModuleSettings.module);
            ConfigPb.ModuleType moduleType = info.getExtension(ConfigPb.ModuleInfo.module).getType();
            if (type != ConfigPb.ComponentType.MODULE) {
                return "Module settings for a " + type;
            } else if (module.hasExtension(WifiPb.WifiModuleSettings.wifi)
                    && moduleType != ConfigPb.ModuleType.WIFI_MODULE) {
                return "Wi-Fi settings for a " + moduleType;
            } else if (module.hasExtension(CellModemPb.CellModemModuleSettings.cell)
                    && moduleType != ConfigPb.ModuleType.CELL_MODEM) {
                return "Cellular settings for a " + moduleType;
            }
        }
        if (settings.hasExtension(ConfigPb.SensorSettings.sensor)) {
            ConfigPb.SensorType sensorType = info.getExtension(ConfigPb.SensorInfo.sensor).getType();
            if (type != ConfigPb.ComponentType.SENSOR) {
                return "Sensor settings for a " + type;
            } else if (settings.getExtension(ConfigPb.SensorSettings.sensor)
                    .hasExtension(AnalogPb.AnalogSensorSettings.analog)
                    && sensorType != ConfigPb.SensorType.ANALOG_SENSOR) {
                return "Analog settings for a " + sensorType;
            }
        }
        return null;
    }

    /** One block [0, 0] with the reading of each UID asked for that has one. */
    private void latestMeasurements(HoboTalkMessage cmd, CommandPb.CommandRequest request, Deque<byte[]> replies) {
        int now = SimulatedRx3000.clock();
        Collection<Integer> uids = request.getAllRecords() ? readings.keySet() : request.getUidList();
        HOBOPb.MessageBlock.Builder block = HOBOPb.MessageBlock.newBuilder();
        for (Integer uid : uids) {
            DataPb.SensorData reading = readings.get(uid);
            if (reading == null) {
                continue;
            }
            // the reading was taken at the last logging time
            int interval = loggingInterval(uid);
            DataPb.SensorData.Builder data = reading.toBuilder().setTime(interval > 0 ? now - now % interval : now);
            if (interval > 0) {
                data.setLoggingInterval(interval);
            }
            block.addSensorData(data);
        }
        replies.add(SimulatedRx3000.reply(cmd, HoboTalkCommandDefinition.GET_LATEST_MEASUREMENTS.getResponseId(),
                new byte[] {0, 0}, block.build()));
    }

    /** The sensor's own logging interval, else its module's, else 0. */
    private int loggingInterval(int uid) {
        ConfigPb.ConfigRecord sensor = records.get(uid);
        if (sensor == null) {
            return 0;
        }
        ConfigPb.SensorSettings settings = sensor.getSettings().getExtension(ConfigPb.SensorSettings.sensor);
        if (settings.hasLoggingInterval()) {
            return settings.getLoggingInterval();
        }
        ConfigPb.ConfigRecord module = records.get(sensor.getParentUID());
        return module == null ? 0
                : module.getSettings().getExtension(ConfigPb.ModuleSettings.module).getLoggingInterval();
    }

    private static void failure(CommandPb.CommandResponse.Builder response, int error, String description) {
        log.warn(description);
        response.setOpStatus(CommandPb.OperationStatus.FAILURE)
                .addError(CommandPb.ErrorResponse.newBuilder().setError(error).setDescription(description));
    }
}
