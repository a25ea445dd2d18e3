/*
 * Fills the Devices entity, its product and comm plan, the shared MemoryModel in DeviceState, and
 * HostConfig from a configuration record. updateState then applies a session-open response to the
 * device state and memory model. updateState copies the memory size from the device entity, so it
 * depends on readConfig having run first. Firmware power-reset reasons are translated to the
 * generic enum, and the host address is parsed either as an IPv4 address or as a domain name.
 */
package com.quanora.devicecomm.task.entityloader;

import com.quanora.aurora.entity.CommPlans;
import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.Devices;
import com.quanora.aurora.entity.Products;
import com.quanora.devicecomm.device.DeviceState;
import com.quanora.devicecomm.device.HostConfig;
import com.quanora.devicecomm.device.MemoryModel;
import com.quanora.dil.communication.payload.PowerResetReason;
import com.quanora.dil.communication.payload.message.SORPayload;
import com.quanora.logger.OLoggerV3;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.util.net.NetUtilities;

import java.text.DecimalFormat;

import org.apache.log4j.Logger;

public class DeviceEntityLoader {
    private static Logger log = Logger.getLogger(DeviceEntityLoader.class);
        
    public static void readConfig(Devices device, DeviceState deviceState, HostConfig deviceHost, ConfigPb.ConfigRecord configRecord) throws Exception {
        
        device.setUid(configRecord.getUid());
        
        // Component info and its device extension are read without presence checks; absent fields
        // come back as protobuf defaults.
        ConfigPb.ComponentInfo compInfo = configRecord.getInfo();
        device.setSerialNumber(compInfo.getSerialNumber());
        device.setFirmwareVersion(compInfo.getComponentFwVersion());
        
        Products product = device.getProductId();
        product.setProduct(compInfo.getModelNumber());        
        
        
        /* Add device memory info... */
        ConfigPb.DeviceInfo deviceInfo = compInfo.getExtension(ConfigPb.DeviceInfo.device);
        ConfigPb.MemoryConfig memoryConfig = deviceInfo.getMemoryConfig();
        
        // The memory size goes on the device entity, while the flash page size goes on the memory
        // model. updateState later copies the entity's size into the model.
        device.setMemory(memoryConfig.getMemorySize());
        MemoryModel memoryModel = deviceState.getMemoryModel();
        memoryModel.setPageSize(memoryConfig.getFlashPageSize());
        
        ConfigPb.ComponentSettings compSettings = configRecord.getSettings();
        ConfigPb.DeviceSettings deviceSettings =
            compSettings.getExtension(ConfigPb.DeviceSettings.device);
        device.setSuspend(deviceSettings.getSuspendData());        
        
        CommPlans commPlan = device.getCommPlanId();
                
        if (deviceSettings.hasHobolinkConfig()) {
            ConfigPb.HoboLinkConfig hlConfig = 	deviceSettings.getHobolinkConfig();
            // The "000" pattern pads the plan to at least three digits without truncating. For
            // example, plan 7 becomes "007", 123 stays "123" and 1234 stays "1234".
            DecimalFormat formatter = new DecimalFormat("000");
            commPlan.setPlanNum(formatter.format(hlConfig.getPlan()));
            
            log.debug("Found comm plan " + commPlan.getPlanNum());
            
            // Address, TCP port and UDP port are each applied only when present, so any field that
            // is absent keeps its previous value in deviceHost.
            if(hlConfig.hasHobolinkAddr()){
                updateHostAddress(deviceHost, hlConfig.getHobolinkAddr());
            }
            
            if(hlConfig.hasHobolinkTcpPort()){
                deviceHost.setTcpPort(hlConfig.getHobolinkTcpPort());
            }
            
            if(hlConfig.hasHobolinkUdpPort()){
                deviceHost.setUdpPort(hlConfig.getHobolinkUdpPort());
            }
                       
        }
        else {         
            // Without a HoboLink config, the plan is recorded as "N/A" and the host settings are
            // left untouched.
            commPlan.setPlanNum("N/A");
            log.debug("Cannot find comm plan");
        }
        
        
        
    }
    
    
    public static void updateState(Deployments deployment, DeviceState deviceState, SORPayload responsePayload){
        
        Devices device = deployment.getDeviceId();
        
        // The stored code depends on the wrap flag that DeploymentEntityLoader.readConfig sets on
        // the deployment, so that flag should be loaded before this runs.
        device.setCurrentMemory((short) (deployment.isWrapEnabled() ? -2 : -3));
        
        MemoryModel memoryModel = deviceState.getMemoryModel();
        
        // The memory size comes from the device entity, which readConfig fills from the record's
        // memory config.
        memoryModel.setMemorySize(device.getMemory());
              
        CommandPb.SessionOpenResp response = responsePayload.getSessionOpenResponse(); 
        
        if(response.hasCurrentTime()){            
            deviceState.setCurrentTime(response.getCurrentTime());
        }    
        
        if(response.hasStationState()){
            // The protobuf station state is carried across by its numeric value, so the two enums
            // must keep matching numbers.
            deviceState.setActivationState(OLoggerV3.StationState.findValue(response.getStationState().getNumber()));
        }
        
        if(response.hasPowerResetReason()){
            deviceState.setPowerResetReason(lookupGenericPowerResetReason(response.getPowerResetReason()));
        }
        
        // The current DFP becomes the next write address, and the last DFP becomes the first write
        // address. Each is updated only when the response carries it.
        if(response.hasCurrentDfp()){
           memoryModel.setNextWriteAddress(response.getCurrentDfp());
        } 
        
        if(response.hasLastDfp()){
            memoryModel.setFirstWriteAddress(response.getLastDfp());
        }
        
        if(response.hasWrapCount()){
            memoryModel.setWrapCount(response.getWrapCount());
        }
    }    
    
    /**
     * Maps each listed firmware reset reason to its generic counterpart. Any firmware value not
     * listed falls through the default case and returns null.
     */
    private static PowerResetReason.Reason lookupGenericPowerResetReason(CommandPb.PowerResetReason fwreason){        
        PowerResetReason.Reason swreason = null;
        
        switch (fwreason) { 
            case NO_RESET: swreason = PowerResetReason.Reason.NO_RESET_OCCURRED; break; 
            case ARM_POWER_UP_RESET: swreason = PowerResetReason.Reason.ARM_POWER_UP; break; 
            case WATCHDOG_RESET: swreason = PowerResetReason.Reason.WATCHDOG; break; 
            case SOFTWARE_RESET: swreason = PowerResetReason.Reason.SOFTWARE; break; 
            case USER_RESET: swreason = PowerResetReason.Reason.USER; break; 
            case BROWN_OUT_RESET: swreason = PowerResetReason.Reason.BROWN_OUT; break; 
            case LOCKUP_RESET: swreason = PowerResetReason.Reason.LOCKUP; break; 
            default: break;
        }
        
        return swreason;
    }
    private static void updateHostAddress(HostConfig deviceHost, String address){
        // This check runs only when the JVM has assertions enabled.
        assert (address != null);
        
        int ipAddr[] = null;
        try {
            ipAddr = NetUtilities.asIpv4Array(address);
            deviceHost.setIpAddress(ipAddr);
            deviceHost.setDomainNameBased(false);
        } catch (IllegalArgumentException e) {
            // the address is probably a domain name instead of IP address
            deviceHost.setDomainName(address);
            deviceHost.setDomainNameBased(true);
        }        
    }
}
