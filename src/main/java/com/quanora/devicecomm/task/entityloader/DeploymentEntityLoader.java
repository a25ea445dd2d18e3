/*
 * Copies deployment-level settings from a configuration record, namely the wrap flag and a
 * description taken from the deployment name. It also maps the station state in a session-open
 * response to a logging or stopped status text. A private helper finds the logging interval of an
 * active OBUS module.
 */
package com.quanora.devicecomm.task.entityloader;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceModuleIntervals;
import com.quanora.aurora.entity.DeviceModules;
import com.quanora.aurora.entity.Devices;
import com.quanora.aurora.util.deployment.DeploymentUtilities;
import com.quanora.aurora.util.devicemodules.DeviceModuleIntervalsUtilities;
import com.quanora.aurora.util.devicemodules.DeviceModuleUtilities;
import com.quanora.dil.communication.payload.message.SORPayload;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;

import org.apache.log4j.Logger;

public class DeploymentEntityLoader {
    private static Logger log = Logger.getLogger(DeploymentEntityLoader.class);
        
    public static void readConfig(Deployments deployment, ConfigPb.ConfigRecord configRecord) {  
        
        // Settings and the device extension are read without presence checks, so a record lacking
        // them yields the protobuf default for the wrap flag.
        ConfigPb.ComponentSettings componentSettings = configRecord.getSettings();        
        ConfigPb.DeviceSettings deviceSettings =
            componentSettings.getExtension(ConfigPb.DeviceSettings.device);
        deployment.setWrapEnabled(deviceSettings.getWrapEnabled());

        if (configRecord.hasHoboInfo()) {
            ConfigPb.HoboInfo hoboInfo = configRecord.getHoboInfo();
            // The description is overwritten only when a deployment name is present; otherwise the
            // deployment keeps its existing description.
            if (hoboInfo.hasDeploymentName()) {
                deployment.setDescription(hoboInfo.getDeploymentName());
            }
        }
    }
    
    public static void updateSessionStatus(Deployments deployment, SORPayload responsePayload){
        CommandPb.SessionOpenResp response = responsePayload.getSessionOpenResponse();
        CommandPb.StationState state = response.getStationState();
        DeploymentUtilities.CurrentStatus status = null;
        
        // Only STATION_STARTED maps to LOGGING. Every other state maps to STOPPED, including the
        // default value returned when the response carries no state.
        if(state.equals(CommandPb.StationState.STATION_STARTED)) {
            status = DeploymentUtilities.CurrentStatus.LOGGING;
        }
        else {
            status = DeploymentUtilities.CurrentStatus.STOPPED;
        }
        // The deployment stores the status text string, not the enum constant.
        deployment.setCurrentStatus(status.statusText);        
    }
    
    /**
     * Scans the device's active modules and returns the logging-interval amount of the first one
     * that DeviceModuleUtilities.isObus accepts. It returns 0 when no active module matches.
     */
    private static long getObusLoggingInterval(Devices device) {
        for (DeviceModules dm : device.getActiveDeviceModulesCollection()) {
            if(DeviceModuleUtilities.isObus(dm)){
                DeviceModuleIntervals intvl =
                    DeviceModuleIntervalsUtilities.loggingInterval(dm);
                return intvl.getAmount().longValue();
            }
        }
        return 0;
    }
}
