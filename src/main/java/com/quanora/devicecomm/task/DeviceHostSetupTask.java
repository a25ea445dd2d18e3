package com.quanora.devicecomm.task;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.device.HostConfig;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.protocol.ReplyFuture;
import com.quanora.devicecomm.protocol.ResourceManagementProtocol;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.command.SetConfigCommand;
import com.quanora.dil.communication.command.result.GPBCommandResponse;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.util.net.NetUtilities;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * DeviceHostSetupTask writes the network host connection setup 
 * information stored in HostConfig to the HOBO device. It uses 
 * SystemProtocolHelper and the ResourceManagementProtocol to send 
 * the information as a ConfigRecord.
 */
public class DeviceHostSetupTask {
   private static Logger log = Logger.getLogger(DeviceHostSetupTask.class);
   private IoSession session;
   private DeviceContext deviceCtx;
   private ResourceManagementProtocol resourceProtocol;
   private ProtocolContext resourceCtx;
   
   /**
    *  UID of the single HobolinkConfig ConfigRecord that is written.
    */
   private final static int DEVICE_UID = 0; 
   
   /**
    * Constructs a DeviceHostSetupTask instance. 
    */
   public DeviceHostSetupTask(DeviceContext deviceCtx) {
      this.deviceCtx = deviceCtx;
      SessionManager sessionMgr = deviceCtx.getSessionManager();
      session = sessionMgr.getSession(deviceCtx.getSerialNumber());
      resourceCtx = sessionMgr.getProtocolContext(
            ProtocolFactory.Ids.RESOURCE_CONFIG, session);
      resourceProtocol = (ResourceManagementProtocol) resourceCtx.getProtocol();
   }
  
   /**
    * Writes the host settings to the device as a ConfigRecord, if the
    * system protocol can be opened in protobuf mode; throws otherwise.
    * 
    * @param deviceHost 
    * @throws RuntimeException if the protocol is not open or the device reports that the command failed
    */
   public void writeConfig(HostConfig deviceHost) throws Exception {
      SystemProtocolHelper systemHelper = deviceCtx.getSystemProtocolHelper();
      // If the system protocol cannot be opened in protobuf mode, nothing is written and an
      // exception is raised.
      if (systemHelper.open(SystemProtocolHelper.OpenMode.PROTOBUF)) {
         // Scheduled keepalives stay off while the SetConfig exchange is in progress. One
         // keepalive is sent now instead, and the scheduler is turned back on however the
         // write ends.
         systemHelper.setKeepaliveSchedulerEnabled(false);
         try {
            systemHelper.sendKeepaliveNow();
            ConfigPb.ConfigRecord configRecord = flushToProtobuf(deviceHost);
            writeToDevice(configRecord);
         } finally {
            systemHelper.setKeepaliveSchedulerEnabled(true);
         }
      } else {
         throw new RuntimeException("System protocol not open; host config not written");
      }
   }
   
   private void writeToDevice(ConfigPb.ConfigRecord configRecord) throws Exception {
      log.debug("Prepared HobolinkConfig ConfigRecord for write: " + configRecord);
      
      // Wrap the ConfigRecord in a command that can be sent like any other
      // protocol command message. 
      SetConfigCommand command = new SetConfigCommand(configRecord);
      // The ConfigRecord travels as a SetConfig command over the resource-management protocol.
      ReplyFuture replyFuture = resourceProtocol.setResource(session, command);
      replyFuture.handleReply();
      HoboDatagram datagram = (HoboDatagram)replyFuture.getReplyMessage();
      // The reply datagram's payload is decoded as a protobuf command response.
      GPBCommandResponse replyEnvelope = new GPBCommandResponse(
            datagram.getPayloadBytes());
      CommandPb.CommandResponse cmdResponse = replyEnvelope.getCommandResponse();
      // Only an explicit FAILURE status throws, and each reported error is logged first.
      if (cmdResponse.getOpStatus() == CommandPb.OperationStatus.FAILURE) {
         StringBuilder buff = new StringBuilder();
         buff.append("SetConfig command FAILURE; Error count: " + 
               cmdResponse.getErrorCount());
         if (cmdResponse.getErrorList() != null) {
            for (CommandPb.ErrorResponse errResp: cmdResponse.getErrorList()) {
               buff.append("\nError: ");
               buff.append(errResp);
            }
         }
         log.error(buff);
         throw new RuntimeException("SetConfig command failed");
      } 
      log.debug("SetConfig command SUCCESS");
   }
   
   private ConfigPb.ConfigRecord flushToProtobuf(HostConfig deviceHostConfig) 
         throws Exception {
      ConfigPb.HoboLinkConfig.Builder hoboLinkConfigBuilder = ConfigPb.HoboLinkConfig.newBuilder();
          // The device gets either the domain name or a dotted IPv4 string as the host address.
          if (deviceHostConfig.isDomainNameBased()) {
           hoboLinkConfigBuilder.setHobolinkAddr(deviceHostConfig.getDomainName());
      } else {
           hoboLinkConfigBuilder.setHobolinkAddr(NetUtilities.asIpv4String(deviceHostConfig.getIpAddress()));
      }
      // Both the TCP and UDP ports are always written.
      hoboLinkConfigBuilder.setHobolinkTcpPort(deviceHostConfig.getTcpPort());
      hoboLinkConfigBuilder.setHobolinkUdpPort(deviceHostConfig.getUdpPort());

      ConfigPb.DeviceSettings.Builder deviceSettingsBuilder = ConfigPb.DeviceSettings.newBuilder();
      deviceSettingsBuilder.setHobolinkConfig(hoboLinkConfigBuilder.build());

      ConfigPb.ComponentSettings.Builder componentSettingsBuilder = ConfigPb.ComponentSettings
            .newBuilder();
      // HoboLinkConfig goes inside DeviceSettings, which is attached to ComponentSettings as an
      // extension. The record carries the fixed DEVICE_UID.
      componentSettingsBuilder.setExtension(ConfigPb.DeviceSettings.device, deviceSettingsBuilder.build());

      ConfigPb.ConfigRecord.Builder configRecordBuilder = ConfigPb.ConfigRecord.newBuilder();
      configRecordBuilder.setSettings(componentSettingsBuilder.build());
      configRecordBuilder.setUid(DEVICE_UID);

      return configRecordBuilder.build(); 
   }
}
