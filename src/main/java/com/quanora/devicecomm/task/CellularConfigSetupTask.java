/*
 * Writes a cellular modem configuration to a connected device. The constructor looks up the
 * device's session and its resource-configuration protocol. writeConfig opens the system protocol
 * in protobuf mode, pauses scheduled keepalives, builds a config record from the CellularConfig
 * and sends it as a SetConfig command. The reply is decoded into a command response and checked,
 * and a FAILURE status is logged with its errors and raised as an exception. The session and
 * protocol are fixed at construction, so each task stays tied to the session that existed when it
 * was created.
 */
package com.quanora.devicecomm.task;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.device.CellularConfig;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.protocol.ReplyFuture;
import com.quanora.devicecomm.protocol.ResourceManagementProtocol;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.command.SetConfigCommand;
import com.quanora.dil.communication.command.result.GPBCommandResponse;
import com.quanora.payload.proto.CellModemPb;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

public class CellularConfigSetupTask {
    private static Logger log = Logger.getLogger(CellularConfigSetupTask.class);

    private IoSession session;
    private DeviceContext deviceCtx;
    private ResourceManagementProtocol resourceProtocol;
    private ProtocolContext resourceCtx;

    private final static int DEVICE_UID = 0;

    /**
     * Resolves the session by the device serial number and casts the RESOURCE_CONFIG context's
     * protocol to ResourceManagementProtocol, so a context holding any other protocol type fails
     * here with ClassCastException.
     */
    public CellularConfigSetupTask(DeviceContext ctx) {
        this.deviceCtx = ctx;

        SessionManager mgr = ctx.getSessionManager();
        session = mgr.getSession(ctx.getSerialNumber());

        // create resource manager protocol context
        resourceCtx = mgr.getProtocolContext(ProtocolFactory.Ids.RESOURCE_CONFIG, session);
        resourceProtocol =
                (ResourceManagementProtocol) resourceCtx.getProtocol();
    }

    /**
     * If the protobuf-mode open fails, nothing is sent and an exception is raised. Otherwise
     * periodic keepalives are suspended for the write, and one is sent right away first.
     */
    public void writeConfig(CellularConfig cellConfig) throws Exception {
        SystemProtocolHelper sysHelper = deviceCtx.getSystemProtocolHelper();
        boolean success = sysHelper.open(SystemProtocolHelper.OpenMode.PROTOBUF);
        if(success) {
            sysHelper.setKeepaliveSchedulerEnabled(false);
            try {
                sysHelper.sendKeepaliveNow();

                ConfigPb.ConfigRecord record = flushToProtobuf(cellConfig);
                writeToDevice(record);
            } finally {
                // Keepalives resume whether the write succeeded, was refused or threw.
                sysHelper.setKeepaliveSchedulerEnabled(true);
            }
        }
        else
            throw new RuntimeException("System protocol not open; cellular config not written");
    }

    private void writeToDevice(ConfigPb.ConfigRecord record) throws Exception {
        log.debug("Prepared HobolinkConfig ConfigRecord for write: " + record);

        // SetConfig command
        SetConfigCommand cmd = new SetConfigCommand(record);
        // The reply is read from the future after handleReply, and its payload bytes are parsed as
        // a protobuf command response; a reply that is not a HoboDatagram fails the cast.
        ReplyFuture future = resourceProtocol.setResource(session, cmd);
        future.handleReply();
        HoboDatagram reply = (HoboDatagram) future.getReplyMessage();

        // parse and examine reply
        GPBCommandResponse gpbReply = new GPBCommandResponse(reply.getPayloadBytes());
        CommandPb.CommandResponse cmdResponse = gpbReply.getCommandResponse();

        verifyCommandSuccess(cmdResponse);
    }

    private void verifyCommandSuccess(CommandPb.CommandResponse cmdResponse) {
        // Only an explicit FAILURE status throws; any other status is logged as success, and each
        // listed error is appended to the log text before the exception is raised.
        if (cmdResponse.getOpStatus() == CommandPb.OperationStatus.FAILURE) {
            StringBuilder sb = new StringBuilder("SetConfig command FAILURE; Error count: ");
            sb.append(cmdResponse.getErrorCount());
            if (cmdResponse.getErrorList() != null) {
                for (CommandPb.ErrorResponse error : cmdResponse.getErrorList()) {
                    sb.append("\nError: ");
                    sb.append(error);
                }
            }
            log.error(sb);
            throw new RuntimeException("SetConfig command failed");
        }
        else
            log.debug("SetConfig command SUCCESS");
    }

    /**
     * Nests the settings three levels deep: cell settings go into ModuleSettings as the cell
     * extension, that goes into ComponentSettings as the module extension, and that becomes the
     * ConfigRecord's settings, tagged with the config's UID.
     */
    private ConfigPb.ConfigRecord flushToProtobuf(CellularConfig cellConfig) throws Exception {
        CellModemPb.CellModemModuleSettings.Builder cellBuilder = CellModemPb.CellModemModuleSettings.newBuilder();
        cellBuilder.setAPN(cellConfig.writeModuleApnText());

        //if cellConfig phone number is provided...
        String phoneNumber = cellConfig.getPhoneNumber();
        // A null or empty phone number clears the field, so the record carries no phone number at
        // all rather than an empty string.
        if( phoneNumber == null || phoneNumber.isEmpty())
            cellBuilder.clearPhoneNumber();
        else
            cellBuilder.setPhoneNumber(cellConfig.getPhoneNumber());

        ConfigPb.ModuleSettings.Builder moduleBuilder = ConfigPb.ModuleSettings.newBuilder();
        moduleBuilder.setExtension(CellModemPb.CellModemModuleSettings.cell, cellBuilder.build());

        ConfigPb.ComponentSettings.Builder componentBuilder = ConfigPb.ComponentSettings.newBuilder();
        componentBuilder.setExtension(ConfigPb.ModuleSettings.module, moduleBuilder.build());

        ConfigPb.ConfigRecord.Builder configBuilder = ConfigPb.ConfigRecord.newBuilder();
        configBuilder.setSettings(componentBuilder.build());
        configBuilder.setUid(cellConfig.getUid());

        return configBuilder.build();
    }
}
