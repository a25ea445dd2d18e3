/*
 * Builds the communications device-module entity for the cellular modem from a configuration
 * record and the session-open response, then attaches it to the deployment's device. Along the way
 * it copies APN text, phone number and uid into the shared CellularConfig. The component status
 * decides whether the module counts as active, and only an active module gets a signal-strength
 * reading.
 */
package com.quanora.devicecomm.task.entityloader;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceModules;
import com.quanora.aurora.entity.ModuleTypes;
import com.quanora.aurora.entity.Modules;
import com.quanora.aurora.entity.OnsetEntityEnums;
import com.quanora.devicecomm.device.CellularConfig;
import com.quanora.dil.communication.CommModuleType;
import com.quanora.dil.communication.payload.ReceivedSignalStrengthIndication;
import com.quanora.dil.communication.payload.message.SORPayload;
import com.quanora.payload.proto.CellModemPb;
import com.quanora.payload.proto.ConfigPb;

import org.apache.log4j.Logger;

public class CellularEntityLoader {
    private static Logger log = Logger.getLogger(CellularEntityLoader.class);
    
    public static void readModuleConfig(Deployments deployment, CellularConfig cellConfig, ConfigPb.ConfigRecord configRecord, SORPayload sorPayload) throws Exception{

        // The module type and module are built fresh in memory, with their ids and codes taken
        // from the enum constants rather than from the record.
        ModuleTypes moduleType = new ModuleTypes();
        moduleType.setId(OnsetEntityEnums.ModuleType.Communications.getId());
        moduleType.setModuleType(OnsetEntityEnums.ModuleType.Communications.toString());

        Modules module = new Modules();
        module.setId(OnsetEntityEnums.COMM_MODULE.CELL_3G.getId());
        module.setModuleTypes(moduleType);
        module.setModuleCode(OnsetEntityEnums.COMM_MODULE.CELL_3G.toString());
        
        DeviceModules dm = new DeviceModules();
        dm.setId(11);
        dm.setModuleId(module);
        dm.setUid(configRecord.getUid());

        // Serial number is copied only when the record carries component info; otherwise it stays
        // unset on the new entity.
        if(configRecord.hasInfo()){
            ConfigPb.ComponentInfo info = configRecord.getInfo();
            dm.setSerialNumber(info.getSerialNumber());
        }

        // Active defaults to false when no status is present; any status other than MISSING or
        // DELETED counts as active. For example, a record without a status leaves the module
        // inactive, so the RSSI step below is skipped.
        boolean isActive = false;
        if(configRecord.hasStatus()){            
            ConfigPb.ComponentStatus status = configRecord.getStatus();
            isActive = (status != ConfigPb.ComponentStatus.MISSING &&
                             status != ConfigPb.ComponentStatus.DELETED);
        }        
        dm.setIsActive(isActive);
        
        if(configRecord.hasSettings()){
            ConfigPb.ComponentSettings compSettings = configRecord.getSettings();

            // Cell settings sit two extension levels deep: ComponentSettings, then ModuleSettings,
            // then CellModemModuleSettings.
            ConfigPb.ModuleSettings moduleSettings = compSettings.getExtension(ConfigPb.ModuleSettings.module);
            
            if(moduleSettings != null){
                CellModemPb.CellModemModuleSettings cellSettings =
                    moduleSettings.getExtension(CellModemPb.CellModemModuleSettings.cell);
                if(cellSettings != null){
                    // Set APN config values...
                    if(cellSettings.hasAPN()){
                        cellConfig.readModuleApnText(cellSettings.getAPN());
                    }
                    
                    if(cellSettings.hasPhoneNumber()){
                        cellConfig.setPhoneNumber(cellSettings.getPhoneNumber());
                    }
                }
                
                // The uid is set whenever module settings exist, even if the cell extension
                // carries neither APN nor phone number.
                cellConfig.setUid(configRecord.getUid());
            }
        }
        
        if(isActive){
            if(sorPayload.getSessionOpenResponse().hasRssi()){
                // The raw RSSI from the response is wrapped as a GSM reading, and its display
                // value is what gets stored on the module.
                ReceivedSignalStrengthIndication rssiObj = new ReceivedSignalStrengthIndication(CommModuleType.GSM, sorPayload.getSessionOpenResponse().getRssi());
                dm.setSignalStrength(rssiObj.getDisplayValue());
                
                log.debug("Found RSSI: " + rssiObj);
            }
        }
        
        // The module is attached only after all of its fields have been filled in.
        deployment.getDeviceId().setDeviceModule(dm);
        
        log.debug("Added device module for Cellular");
    }
}
