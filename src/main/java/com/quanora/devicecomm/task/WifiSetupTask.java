/*
 * Builds a WiFi configuration record from a WifiConfig and writes it to the device through the
 * resource protocol of the device's session. writeConfig opens the system protocol in protobuf
 * mode through the device's shared SystemProtocolHelper, turns scheduled keepalives off, sends one
 * keepalive at once, then converts the config, sends it and checks the command response. start()
 * is a separate path that calls the system protocol's open directly, bypassing the helper, so it
 * leaves the helper's mode, reply and keepalive task untouched.
 */
package com.quanora.devicecomm.task;

import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.device.NetXfaceConfig;
import com.quanora.devicecomm.device.WifiConfig;
import com.quanora.devicecomm.protocol.HobotalkSystemHandler;
import com.quanora.devicecomm.protocol.HobotalkSystemProtocol;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.protocol.ReplyFuture;
import com.quanora.devicecomm.protocol.ResourceManagementProtocol;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.dil.communication.command.SetConfigCommand;
import com.quanora.dil.communication.command.result.GPBCommandResponse;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.WifiPb;
import com.quanora.util.net.NetUtilities;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * A logic class to configure the WiFi component of a HOBO device.
 * 
 * High-level flow:
 *    (1) Open the system protocol in PROTOBUF mode and suspend the keepalive scheduler
 *    (2) Build a ConfigRecord holding the WifiModuleSettings component
 *    (3) Send a SetConfigCommand via resourceProtocol.setResource()
 *    (4) Throw on a failed command response; the keepalive scheduler is re-enabled in any case
 *
 */
public class WifiSetupTask 
{
    private static Logger log = Logger.getLogger(WifiSetupTask.class);
    
    private IoSession session;
    private DeviceContext deviceCtx;
    private HobotalkSystemProtocol htsysProtocol;
    private ProtocolContext htsysCtx;
    private ResourceManagementProtocol resourceProtocol;
    private ProtocolContext resourceCtx;


    /**
     * Both protocol contexts are looked up for the same session, found by the device serial
     * number.
     */
    public WifiSetupTask(DeviceContext ctx)
    {
        deviceCtx = ctx;
        SessionManager mgr = ctx.getSessionManager();
        session = mgr.getSession(ctx.getSerialNumber());
        htsysCtx = mgr.getProtocolContext(ProtocolFactory.Ids.HTSYS_CONFIG, session);
        htsysProtocol = (HobotalkSystemProtocol)htsysCtx.getProtocol();
        
        resourceCtx = mgr.getProtocolContext(ProtocolFactory.Ids.RESOURCE_CONFIG, session);
        resourceProtocol = (ResourceManagementProtocol) resourceCtx.getProtocol();
    }


    /**
     * If system is not open, calls <b>HS open</b> once.
     */
    public void start()
    {
        // Only one open request is sent; its result is not checked after handleReply().
        if (!htsysCtx.getStateId().equals(HobotalkSystemHandler.OPEN))
        {
            log.debug("Opening Hobotalk device via HobotalkSystemProtocol");

            htsysProtocol.open(session).handleReply();
            
            log.info("Hobotalk device opened via HobotalkSystemProtocol");
        }
    }
    
    
    public void writeConfig(WifiConfig xface) throws Exception
    {
        SystemProtocolHelper sysHelper = deviceCtx.getSystemProtocolHelper();
        // If the protocol cannot be opened, nothing is written and an exception is raised.
        if (sysHelper.open(SystemProtocolHelper.OpenMode.PROTOBUF)) 
        {
            // Disabling first cancels the pending keepalive task, and sendKeepaliveNow then sends
            // one without re-arming, so no timed keepalive runs during the write.
            sysHelper.setKeepaliveSchedulerEnabled(false);
            try
            {
                // A CommException from this keepalive is stored as the helper's crash reason
                // rather than thrown, so the write below is still attempted.
                sysHelper.sendKeepaliveNow();
                
                log.debug("About to write WiFi ConfigRecord based on entity: " + xface);
                ConfigPb.ConfigRecord record = flushToProtobuf(xface);
                log.debug("Prepared WiFi ConfigRecord for write");
                        
                writeToDevice(record);
            }
            finally
            {
                // Keepalives resume whether the write succeeded, was refused or threw.
                sysHelper.setKeepaliveSchedulerEnabled(true);
            }
        }
        else
        {
            throw new RuntimeException("System protocol not open; WiFi config not written");
        }
    }
    
    
    private void writeToDevice(ConfigPb.ConfigRecord record) throws Exception
    {
        SetConfigCommand cmd = new SetConfigCommand(record);
        ReplyFuture future = resourceProtocol.setResource(session, cmd);
        future.handleReply();
        
        HoboDatagram reply = (HoboDatagram)future.getReplyMessage();
        // The reply payload bytes are parsed into a protobuf command response.
        GPBCommandResponse gpbReply = new GPBCommandResponse(reply.getPayloadBytes());
        CommandPb.CommandResponse cmdResponse = gpbReply.getCommandResponse();
        
        // Only an explicit FAILURE status throws; unlike
        // ResourceBlockReader.validateCommandResponse, a non-zero error count with another status
        // is treated as success.
        if (cmdResponse.getOpStatus() == CommandPb.OperationStatus.FAILURE) 
        {
            StringBuilder sb = new StringBuilder();
            sb.append("SetConfig command FAILURE; Error count: ").append(cmdResponse.getErrorCount());
            if (cmdResponse.getErrorList() != null) {
                for (CommandPb.ErrorResponse error:cmdResponse.getErrorList()) 
                {
                    sb.append("\nError: ").append(error);
                }
            }
            log.error(sb);
            throw new RuntimeException("SetConfig command failed");
        }
        else 
        {
            log.debug("SetConfig command SUCCESS");
        }
    }
    
    
    private ConfigPb.ConfigRecord flushToProtobuf(WifiConfig xface) throws Exception
    {
        WifiPb.WifiModuleSettings.Builder wifiBuilder = WifiPb.WifiModuleSettings.newBuilder();

        // The SSID is set on every write.
        wifiBuilder.setSSID(xface.getSsid());
        // The passphrase is included only when isWifiChanged() is true; otherwise the field is
        // cleared, so the record carries no passphrase.
        if (xface.isWifiChanged()) 
        {
            wifiBuilder.setPassphrase(xface.getSecurityKey());
        }
        else 
        {
            wifiBuilder.clearPassphrase();
        }
        
        // WPA2 gets CCMP and TKIP, WPA only TKIP, WEP key index 1 with no encryption type, NONE
        // only the suite; any other value leaves the suite unset.
        switch (xface.getSecuritySuite()) 
        {
            case WPA2:
                wifiBuilder.setSecuritySuite(WifiPb.WiFiSecuritySuite.WIFI_WPA2);
                wifiBuilder.setEncryptionType(WifiPb.WiFiEncryptionType.WIFI_CCMP_AND_TKIP);
                break;
                
            case WPA:
                wifiBuilder.setSecuritySuite(WifiPb.WiFiSecuritySuite.WIFI_WPA);
                wifiBuilder.setEncryptionType(WifiPb.WiFiEncryptionType.WIFI_TKIP);
                break;
                
            case WEP:
                wifiBuilder.setSecuritySuite(WifiPb.WiFiSecuritySuite.WIFI_WEP);
                wifiBuilder.setWepKeyIndex(1);
                break;
                
            case NONE:
                wifiBuilder.setSecuritySuite(WifiPb.WiFiSecuritySuite.WIFI_NO_SECURITY);
                break;
                
            default:
                break;
        }
        
        // Key type is optional; a null encoding or another value leaves it unset.
        if (xface.getSecurityKeyEncoding() != null) 
        {
            switch (xface.getSecurityKeyEncoding())
            {
                case INTEGER:
                    wifiBuilder.setKeyType(WifiPb.WiFiSecurityKeyType.WIFI_INTEGER_KEY);
                    break;
                case PASSPHRASE:
                    wifiBuilder.setKeyType(WifiPb.WiFiSecurityKeyType.WIFI_PASSPHRASE_KEY);
                    break;
                default:
                    break;
            }
        }
        
        // The key length is taken from the WEP key class whenever one is present, whatever the
        // security suite.
        if (xface.getWepKeyClass() != null) 
        {
            wifiBuilder.setSecurityKeyLength(xface.getWepKeyClass().keyLength);
        }
        
        ConfigPb.NetworkingSettings.Builder netBuilder = ConfigPb.NetworkingSettings.newBuilder();
        // DHCP sets only the mode; otherwise static mode sets IP, netmask, gateway and both DNS
        // addresses, each formatted by NetUtilities.asIpv4String.
        if (xface.getAddressSource() == NetXfaceConfig.AddressSource.DHCP) 
        {
            netBuilder.setMode(ConfigPb.NetworkMode.DHCP_IP);
        } 
        else 
        {
            netBuilder.setMode(ConfigPb.NetworkMode.STATIC_IP);
            netBuilder.setIP(NetUtilities.asIpv4String(xface.getIpAddress()));
            netBuilder.setNetmask(NetUtilities.asIpv4String(xface.getNetmask()));
            netBuilder.setGateway(NetUtilities.asIpv4String(xface.getGatewayAddress()));
            netBuilder.setPrimaryDNS(NetUtilities.asIpv4String(xface.getPrimaryDnsAddress()));
            netBuilder.setSecondaryDNS(NetUtilities.asIpv4String(xface.getSecondaryDnsAddress()));
        }
        wifiBuilder.setNetworkSettings(netBuilder.build());
        
        // Nesting: the WiFi settings are an extension of ModuleSettings, which is an extension of
        // ComponentSettings, which becomes the record's settings together with the config's uid.
        ConfigPb.ModuleSettings.Builder moduleBuilder = ConfigPb.ModuleSettings.newBuilder();
        moduleBuilder.setExtension(WifiPb.WifiModuleSettings.wifi, wifiBuilder.build());
        
        ConfigPb.ComponentSettings.Builder componentBuilder = ConfigPb.ComponentSettings.newBuilder();
        componentBuilder.setExtension(ConfigPb.ModuleSettings.module, moduleBuilder.build());
        
        ConfigPb.ConfigRecord.Builder configBuilder = ConfigPb.ConfigRecord.newBuilder();
        configBuilder.setSettings(componentBuilder.build());
        configBuilder.setUid(xface.getUid());
        
        return configBuilder.build();
    }
}
