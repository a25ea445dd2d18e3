/*
 * Converts a sensor module config record into a DeviceModules entity through
 * ModuleConfigConverter, throwing IllegalArgumentException when the info or settings part is
 * absent, then copies the module's uid into its id and gives it an empty sensor list if it has
 * none.
 */
package com.quanora.devicecomm.task.entityloader;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceModules;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.converter.ModuleConfigConverter;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Read a sensor module config record and convert it to POJOs.
 *
 */
public class SensorModuleEntityLoader {
    private static Logger log = Logger.getLogger(SensorModuleEntityLoader.class);
    
    public static void readModuleConfig(Deployments deployment, ConfigPb.ConfigRecord configRecord)
    {	
        // INFO
        ConfigPb.ModuleInfo info = null;
        // Info is checked before settings, so a record missing both reports the missing Info.
        if (configRecord.hasInfo()) 
        {
            ConfigPb.ComponentInfo cInfo = configRecord.getInfo();
            info  = cInfo.getExtension(ConfigPb.ModuleInfo.module);
        } else { throw new IllegalArgumentException("Sensor module config record missing Info"); }
        
        // SETTINGS 
        ConfigPb.ModuleSettings  settings = null;
        if (configRecord.hasSettings())
        {
            ConfigPb.ComponentSettings cSettings = configRecord.getSettings();
            settings = cSettings.getExtension(ConfigPb.ModuleSettings.module);
        } else {throw new IllegalArgumentException("Sensor module config record missing Settings");  }
        
        // Convert the module config record
        ModuleConfigConverter mcc = new ModuleConfigConverter(log);
        DeviceModules dm = mcc.moduleConfigProto2Pojo(configRecord,info, settings, deployment, false, false);
        
        // When the converter returns null, nothing further is done.
        if (dm != null)
        {
        	// Ensuring a non-null sensor collection lets SensorEntityLoader.setUpContext add
        	// sensors to this module without a null check.
        	dm.setId(dm.getUid());

        	// If collection does not yet exist then create it
        	if (dm.getDeviceSensorsCollection() == null)
        		dm.setDeviceSensorsCollection(new ArrayList<>());
        }
    }	
}
