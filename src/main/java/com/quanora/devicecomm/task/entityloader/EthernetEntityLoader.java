package com.quanora.devicecomm.task.entityloader;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceModules;
import com.quanora.aurora.entity.ModuleTypes;
import com.quanora.aurora.entity.Modules;
import com.quanora.aurora.entity.OnsetEntityEnums;
import com.quanora.payload.proto.ConfigPb.ComponentInfo;
import com.quanora.payload.proto.ConfigPb.ComponentStatus;
import com.quanora.payload.proto.ConfigPb.ConfigRecord;

import org.apache.log4j.Logger;

/**
 * Adds an Ethernet device module to the deployment's device. The module itself is built from fixed
 * values, and only the UID, serial number and status come from the record.
 */
public class EthernetEntityLoader {
	// -------------------- member vars
	/* logging */
	private static Logger log = Logger.getLogger(EthernetEntityLoader.class);

	// -------------------- class definition
	/** Default constructor. */
	public EthernetEntityLoader() {
	}
	
	/* read a config record for an ethernet module */
	public static void readModuleConfig(Deployments deployment,
			ConfigRecord configRecord) throws Exception {
		// prepare linked entities
		ModuleTypes moduleType = new ModuleTypes();
		moduleType.setId( OnsetEntityEnums.ModuleType.Communications.getId() );
		moduleType.setModuleType(
				OnsetEntityEnums.ModuleType.Communications.toString() );
		Modules module = new Modules();
		module.setId( OnsetEntityEnums.COMM_MODULE.ETH.getId() );
		module.setModuleTypes( moduleType );
		module.setModuleCode( OnsetEntityEnums.COMM_MODULE.ETH.toString() );

		DeviceModules dm = new DeviceModules();
		// set our local swag values
		// NOTE - we only indicate Ethernet module exists here; set id to known
		// value of 2
		dm.setId( 2 );
		dm.setModuleId( module );
		dm.setUid( configRecord.getUid() );
		if (configRecord.hasInfo()) {
			ComponentInfo info = configRecord.getInfo();
			dm.setSerialNumber( info.getSerialNumber() );
		}
		// check the module status
		boolean isActive = false;
		// A record without a status leaves the module inactive. Any explicit status other than
		// MISSING or DELETED makes it active.
		if (configRecord.hasStatus()) {
			ComponentStatus status = configRecord.getStatus();
			isActive = (status != ComponentStatus.MISSING
					&& status != ComponentStatus.DELETED);
		}
		dm.setIsActive( isActive );
		// add the module to the deployment/device
		deployment.getDeviceId().setDeviceModule( dm );
		log.debug( "Added device module for Ethernet");
	}
}
