package com.quanora.devicecomm.task.entityloader;

import com.quanora.aurora.entity.CommPlans;
import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceModules;
import com.quanora.aurora.entity.DeviceSensors;
import com.quanora.aurora.entity.Devices;
import com.quanora.aurora.entity.PreferenceChoices;
import com.quanora.aurora.entity.Products;
import com.quanora.aurora.entity.Users;
import com.quanora.aurora.entity.manager.MeasurementTypesFacade;
import com.quanora.aurora.entity.manager.ModuleTypesFacade;
import com.quanora.aurora.entity.manager.ProductsFacade;
import com.quanora.aurora.entity.manager.TransferFunctionTypesFacade;
import com.quanora.aurora.entity.manager.UnitOfMeasuresFacade;
import com.quanora.aurora.util.devicemodules.DeviceModuleUtilities;
import com.quanora.aurora.util.user.UserUtilities;
import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.device.CellularConfig;
import com.quanora.devicecomm.device.DeviceState;
import com.quanora.devicecomm.device.HostConfig;
import com.quanora.devicecomm.device.WifiConfig;
import com.quanora.devicecomm.entity.DeviceEntityManager;
import com.quanora.devicecomm.entity.UsersFacade;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.protocol.ProtocolHandler;
import com.quanora.devicecomm.protocol.ResourceManagementProtocol;
import com.quanora.devicecomm.protocol.message.HoboDatagram;
import com.quanora.devicecomm.task.ResourceBlockReader;
import com.quanora.devicecomm.task.ResourceSegment;
import com.quanora.devicecomm.task.SystemProtocolHelper;
import com.quanora.dil.communication.command.GetConfigCommand;
import com.quanora.dil.communication.payload.message.SORPayload;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.ConfigPb.ComponentInfo;
import com.quanora.payload.proto.ConfigPb.ComponentStatus;
import com.quanora.payload.proto.ConfigPb.ComponentType;
import com.quanora.payload.proto.ConfigPb.ConfigRecord;
import com.quanora.payload.proto.ConfigPb.ModuleInfo;
import com.quanora.payload.proto.ConfigPb.ModuleType;
import com.quanora.payload.proto.ConfigPb.SensorType;
import com.quanora.payload.proto.HOBOPb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * Builds the deployment, device, module and sensor entities from the device configuration and
 * registers them with the device's entity manager. Call initUser before loadAll, because reading
 * records and linking the deployment both use the USER entity.
 */
public class EntityLoaderTask {
	// ------------- static vars
	/* logging */
	private static Logger log = Logger.getLogger(EntityLoaderTask.class);

	// ------------- member vars
	private IoSession session;
	private DeviceContext deviceCtx;
	private ResourceManagementProtocol resourceProtocol;
	private ProtocolContext resourceCtx;
	private SORPayload sorPayload;
	/**
	 * Failures build up over every loadAll on this instance and are never cleared. The getter
	 * returns this same live list.
	 */
	private List<Integer> sensorLoadFailures;

	// ------------- class definition
	/** Load result enumeration. */
	public enum LoadResult {
		LOAD_SUCCESS,
		LOAD_NODATA,
		LOAD_BUSY,
		LOAD_NOCOMM;
	}

	/** Constructor. */
	public EntityLoaderTask(DeviceContext ctx) {
		deviceCtx = ctx;
		SessionManager mgr = ctx.getSessionManager();
		// The session is looked up by serial number, and the resource protocol context is bound to
		// that session.
		session = mgr.getSession(ctx.getSerialNumber());
		resourceCtx = mgr.getProtocolContext(
				ProtocolFactory.Ids.RESOURCE_CONFIG, session);
		resourceProtocol = (ResourceManagementProtocol)resourceCtx.getProtocol();
		sensorLoadFailures = new ArrayList<Integer>();
	}
	
	/** Initialize a new user entity. */
	public void initUser(boolean prefersUsUnits) throws Exception {
		// seed invariant entities, then create the user entity for settings
		seedInvariants();
		DeviceEntityManager entityManager = deviceCtx.getEntityManager();
		Users user = UserEntityLoader.createUser(prefersUsUnits);
		entityManager.setEntity(DeviceEntityManager.Entities.USER, user);
		// The entity manager and UsersFacade must hold the same user, because the config readers
		// read the preference from the entity manager.
		UsersFacade.setUserSingleton(user);
	}
	
	/** 
	 * Perform the entity load task.
	 * Typically this is done immediately following a connection event.
	 *  
	 * @return LOAD_SUCCESS if the device configuration was read, LOAD_NODATA if
	 *         no configuration was available, LOAD_NOCOMM if the system protocol
	 *         crashed, otherwise LOAD_BUSY
	 */
	public LoadResult loadAll() throws Exception {
		SystemProtocolHelper htsysHelper = deviceCtx.getSystemProtocolHelper();
		if ( htsysHelper.open( SystemProtocolHelper.OpenMode.PROTOBUF ) ) {
			// extract SOR payload for later use
			HoboDatagram openReply = htsysHelper.getOpenReply();
			// A payload of any other type throws ClassCastException here. A missing reply ends as
			// LOAD_NODATA even though the open succeeded.
			sorPayload = (openReply != null) ? (SORPayload)openReply.getPayload() :
					null;
			// LOAD_SUCCESS requires both a SOR payload and a non-null deployment from
			// loadConfiguration.
			LoadResult rv = LoadResult.LOAD_NODATA;
			if ( sorPayload != null ) {
				// load the config
				Deployments deployment = loadConfiguration();
				if ( deployment != null ) {
					rv = LoadResult.LOAD_SUCCESS;
				}
			}
			return rv;
		} else if ( htsysHelper.isCrashed() ) {
			return LoadResult.LOAD_NOCOMM;
		} else {
			return LoadResult.LOAD_BUSY;
		}
	}
	
	/** Get list of IDs of sensors for which entity creation failed. */
	public List<Integer> getSensorLoadFailures() { return sensorLoadFailures; }

	/** Determine whether this activity reported sensor load failures. */
	public boolean hasSensorLoadFailures() { return !sensorLoadFailures.isEmpty(); }
	
	// -------------------- private helpers
	/** Load device configuration. */
	@SuppressWarnings("unchecked")
	private Deployments loadConfiguration() throws Exception {
		// Returns the deployment, or null when the device sent no configuration blocks.
		log.info("Loading deployment and device info...");
		/* get the entity manager */
		DeviceEntityManager entityManager = deviceCtx.getEntityManager();

		/* get the main orchestrator entity and populate it with initial bits */
		Deployments deployment = createDeployment();

		/* create a configuration entities */
		HostConfig deviceHost = new HostConfig();
		CellularConfig cellConfig = new CellularConfig();
		DeviceState deviceState = new DeviceState();
		
		/* store the entities in the entityManager */
		entityManager.setEntity( DeviceEntityManager.Entities.DEPLOYMENT,
				deployment );
		// These are registered before any record is read, and the readers below change these same
		// instances in place.
		entityManager.setEntity( DeviceEntityManager.Entities.DEVICE,
				deployment.getDeviceId());
		entityManager.setAccessory( DeviceEntityManager.Entities.DEVICE,
				deviceState);
		entityManager.setEntity( DeviceEntityManager.Entities.DEVICE_HOST,
				deviceHost );
		entityManager.setEntity( DeviceEntityManager.Entities.CELL_XFACE,
				cellConfig );

		/* send a config command to the device */
		GetConfigCommand cmd = new GetConfigCommand(true, null);
		
    	// verify we have records ..
    	ResourceBlockReader reader = new ResourceBlockReader(
    			session, resourceCtx, cmd,
    			2 );

    	List<ResourceSegment> segmentList = reader.collectSegments();
    	if ( segmentList.size() == 0 ) {
    		log.error( "No message blocks for configuration");
    		// Returning null makes loadAll report LOAD_NODATA. The deployment and the other
    		// entities stay registered in the entity manager.
    		return null;
    	}

    	/* read the config records from the block */
		readConfigRecords( deployment, deviceState, deviceHost, cellConfig,
				filterConfigRecords(segmentList) );

		/* load additional bits into the device */
		DeviceEntityLoader.updateState( deployment, deviceState, sorPayload );

		/* set session info */
		DeploymentEntityLoader.updateSessionStatus( deployment, sorPayload );

		/* connect the default user to the deployment */
		deployment.setUserId( (Users)entityManager.getEntity(
				DeviceEntityManager.Entities.USER ) );

		return deployment;
	}

	/** Select and order config records from message segments. */
	private List<ConfigRecord> filterConfigRecords(List<ResourceSegment> segmentList) {
		// Returns records that all carry a componentType, with one record per UID, ordered by
		// component type.
		List<ConfigRecord> filteredList = new ArrayList<ConfigRecord>();
		/*
		 * Walk the message segments, and fold the records into the filtered list:
		 * 
		 *  - Records are selected by UID, last one selected per UID
		 *  - Records are ordered by component type number
		 */
    	for ( ResourceSegment segment : segmentList ) {
    		HOBOPb.MessageBlock block = (HOBOPb.MessageBlock)segment.getContents();
    		for ( ConfigRecord config : block.getConfigList() ) {
    			// Filter records under consideration:
    			//  - records without a componentType are skipped with a warning
    			ConfigPb.ComponentType cType = null;
    			ConfigPb.ComponentInfo cInfo = config.hasInfo() ? 
    					config.getInfo() : null;
    			if (cInfo != null) {
    				cType = cInfo.hasComponentType() ?
    					cInfo.getComponentType() : null;
    			}
    			// Both an absent info block and an absent componentType drop the record here. That
    			// lets the comparator below call getInfo().getComponentType() without further
    			// checks.
    			if (null == cType) {
    				log.warn("Ignoring config record with no componentType: "+config);
    				continue;
    			}
    			
    			// replace existing in filteredList
    			boolean isReplaced = false;
    			// A later record with the same UID overwrites the earlier one but keeps its
    			// position in the list. The first record seen fixes the order and the last one
    			// seen supplies the content. The linear scan makes this quadratic in the record
    			// count.
    			for (int i=0; i<filteredList.size(); i++) {
    				ConfigRecord filteredConfig = filteredList.get(i);
    				if (config.getUid() == filteredConfig.getUid()) {
    					// now set: to replace
    					filteredList.set(i, config);
    					isReplaced = true;
    					break;
    				}
    			}
    			if (!isReplaced) {
    				// otherwise, append
    				filteredList.add(config);
    			}
    		}
    	}

    	// Group by type
    	Comparator<ConfigRecord> typeGrouper = new Comparator<ConfigRecord>() {
			@Override
			public int compare(ConfigRecord o1,ConfigRecord o2) {
				ComponentType o1Type = o1.getInfo().getComponentType();
				ComponentType o2Type = o2.getInfo().getComponentType();
				if (o1Type.getNumber() < o2Type.getNumber()) {
					return -1;
				} else if (o1Type.getNumber() > o2Type.getNumber()) {
					return 1;
				} else {
					return 0;
				}
			}
    	};
    	// Collections.sort is stable, so records of one component type keep the order they first
    	// appeared in. Records are read by ascending ComponentType number. Renumbering that enum
    	// changes which entities already exist when later records are handled.
    	Collections.sort(filteredList, typeGrouper);
		return filteredList;
	}
	
	/**
	 * Read and act upon config records. Update the entity settings as appropriate.
	 * @throws Exception 
	 */
	private void readConfigRecords( Deployments deployment, DeviceState deviceState,
			HostConfig deviceHost, CellularConfig cellConfig,
			List<ConfigRecord> configRecordList ) throws Exception {
		// check out the preferences bits
		Users user = (Users)deviceCtx.getEntityManager().getEntity(
				DeviceEntityManager.Entities.USER );
		PreferenceChoices pc = UserUtilities.unitsPreference( user ).getPreferenceChoiceId();
		// SI is chosen only when the choice name starts with "SI". Every other choice falls back
		// to non-SI units.
		boolean prefersSi = pc.getPreferenceChoice().startsWith( "SI" );
		for (ConfigRecord configRecord : configRecordList) {
			log.debug( "Config record:\n" + configRecord);
			if (configRecord.hasInfo()) {
				// do work with this config record
				ComponentInfo cInfo = configRecord.getInfo();
				if (cInfo.getComponentType() == ComponentType.DEVICE) {
					DeploymentEntityLoader.readConfig( deployment, configRecord );
					DeviceEntityLoader.readConfig(deployment.getDeviceId(), 
							deviceState, deviceHost, configRecord);
				} else if (cInfo.getComponentType() == ComponentType.MODULE) {
					readModuleRecord( deployment, cellConfig, configRecord );
				} else if (cInfo.getComponentType() == ComponentType.SENSOR ) {
					readSensorRecord( deployment, configRecord, prefersSi );
				}
			}
		}
		/*
		 * Validate module entities after all records have been read
		 */
		validateModuleEntities( deployment );
		
		// output summaries
		StringBuilder sb = new StringBuilder();
		sb.append( "readConfigRecords() Summary:");
		sb.append( "\nActive device modules size: ");
		sb.append( deployment.getDeviceId().getActiveDeviceModulesCollection().size() );
		sb.append( "\nActive device sensors size: ");
		sb.append( deployment.getDeviceId().getActiveDeviceSensorsCollection().size() );
		sb.append( "\nSensor load failures: ");
		sb.append( sensorLoadFailures.size() );
		log.info(sb.toString());
	}

	/**
	 * Read and act upon module config records.
	 * @throws Exception 
	 */
	private void readModuleRecord( Deployments deployment, CellularConfig cellConfig,
			ConfigRecord configRecord ) throws Exception {
		DeviceEntityManager entityManager = deviceCtx.getEntityManager();
		ComponentInfo cInfo = configRecord.getInfo();
		ModuleInfo moduleInfo = cInfo.getExtension( ModuleInfo.module );
		if ( moduleInfo.getType() == ModuleType.WIFI_MODULE ) {
			// set WIFI interface
			WifiConfig xface = WifiEntityLoader.readModuleConfig( deployment, configRecord );
			log.debug( "Network interface config entity: " + xface );
			entityManager.setEntity( DeviceEntityManager.Entities.WIFI_XFACE, xface );
		} else if (moduleInfo.getType() == ModuleType.ETHERNET_MODULE) {
			// set Ethernet module
			EthernetEntityLoader.readModuleConfig( deployment, configRecord );
		} else if ( moduleInfo.getType() == ModuleType.CELL_MODEM ) {
			// set cellular interface
			CellularEntityLoader.readModuleConfig( deployment, cellConfig,
					configRecord, sorPayload );
		} else if ( moduleInfo.getType() == ModuleType.OBUS
				|| moduleInfo.getType() == ModuleType.ANALOG ) {
			// sensor module
			SensorModuleEntityLoader.readModuleConfig( deployment, configRecord );
		}
	}

	/** Read and act upon sensor config records. */
	private void readSensorRecord( Deployments deployment,
			ConfigRecord configRecord, boolean prefersSi ) throws Exception {
		// create a sensor entity loader
		SensorEntityLoader sensorLoader = new SensorEntityLoader(session,resourceCtx);
		// add/update a device sensor
		ComponentInfo cInfo = configRecord.getInfo();
		// A record with no status is treated as present. Only an explicit status other than
		// PRESENT skips it.
		if (configRecord.hasStatus()
				&& configRecord.getStatus() != ComponentStatus.PRESENT) {
			// non-present status => just return
			log.debug( "Ignoring sensor with status: " + configRecord.getStatus() );
			return;
		}
		// if the sensor is internal to the device (e.g., RX3000_short_radio), ignore
		ConfigPb.SensorInfo info = cInfo.getExtension(ConfigPb.SensorInfo.sensor);
		if (info == null) {
			log.error( "Sensor config record missing Info");
			return;
		}
		// Only OBUS and analog sensors get entities. Every other sensor type returns without being
		// counted as a failure.
		if (info.getType() != SensorType.OBUS_SENSOR
				&& info.getType() != SensorType.ANALOG_SENSOR) {
    		log.debug( "Ignoring non-OBUS, non-analog sensor: " +
    				cInfo.getModelNumber());
    		return;
		}
		// add/update a device sensor
		DeviceSensors ds = sensorLoader.readSensorConfig(deployment, 
				configRecord, prefersSi);
		if (ds == null) {
			// failure creating device sensor
			sensorLoadFailures.add( configRecord.getUid() );
			log.warn("Unable/failure to create device sensor");
		}
	}

	/** Create a deployment entity with minimum attributes. */
	private Deployments createDeployment() throws Exception {
		/* create a deployment object and populate some defaults */
		Deployments deployment = new Deployments();

		/* create a very basic device */
		Devices device = new Devices();
		deployment.setDeviceId( device );

		/* assume not launched until we find otherwise */
		deployment.setIsLaunched( false );
		deployment.setEventsCollection( new ArrayList<>() );
		// The deployment starts out in the JVM's default time zone, not the device's.
		deployment.setTimeZone( TimeZone.getDefault().getID() );

		/* create a product for the device and fetch RX3000 information */
		ProductsFacade pf = new ProductsFacade();
		// The product is always looked up by the code "RX3000", whatever device is connected.
		Products product = pf.findByProductCode( "RX3000" );
		device.setProductId( product );

		/* create a dummy comm plan */
		CommPlans commPlan = new CommPlans();
		device.setCommPlanId( commPlan );

		/* prepare some collections */
		device.setDeviceModulesCollection( new ArrayList<DeviceModules>() );
		device.setDeviceSensorsCollection( new ArrayList<DeviceSensors>() );

		/* initialize some attributes */
		device.setUserWantsToUpgrade( false );
		device.setStartOfContract( 0L );
		device.setEndOfContract( 0L );
		device.setBytesTransferred( 0 );
		device.setGetAllConfigs( (short)0 );
		return deployment;
	}

	/** Seed any singleton entities whose values are invariant and required at configuration time. */
	private void seedInvariants() {
		log.debug( "Seeding invariant entities");
		// Each lookup has its own try, so one failing lookup neither stops the others nor fails
		// initUser. Failures are only logged.
		try {
			ModuleTypesFacade facade = new ModuleTypesFacade();
			facade.findById( 1 );
			log.debug( "Seeded module types");
		} catch (Exception e) {
			log.error( "Exception retrieving ModuleTypes, id 1", e );
		}
		// seed transfer function types
		try {
			TransferFunctionTypesFacade facade = new TransferFunctionTypesFacade();
			facade.findById( 1 );
			log.debug( "Seeded transfer function types");
		} catch (Exception e) {
			log.error( "Exception retrieving TransferFunctionTypes, id 1", e );
		}
		// seed measurement types
		try {
			MeasurementTypesFacade facade = new MeasurementTypesFacade();
			facade.findById( 1 );
			log.debug( "Seeded measurement types");
		} catch (Exception e) {
			log.error( "Exception retrieving MeasurementTypes, id 1", e );
		}
		// get unit of measures, including preference choices
		try {
			UnitOfMeasuresFacade facade = new UnitOfMeasuresFacade();
			facade.findAllActive();
			log.debug( "Seeded unit of measures types");
		} catch (Exception e) {
			log.error( "Exception retrieving UnitOfMeasures, all active", e );
		}
	}

	/**
	 * Validate module entity attributes once all records have been read.
	 * Note - this is where we can determine and set the overall command/measurement timeout.
	 * @param deployment
	 */
	private void validateModuleEntities( Deployments deployment ) {
		// Derives the measurement timeout from the longest excitation time among active analog
		// modules.
		int maxExcitation = 0;
		for (DeviceModules dm : deployment.getDeviceId().getActiveDeviceModulesCollection()) {
			if ( DeviceModuleUtilities.isAnalog( dm ) ) {
				// only analog modules using excitation count
				if ( dm.getUseExcitation() == 1 ) {
					// Only modules whose useExcitation equals 1 count. Any other value, including
					// other non-zero values, is ignored.
					int excitationMillis = dm.getExcitationMillis();
					if ( excitationMillis > maxExcitation ) {
						maxExcitation = excitationMillis;
					}
				}
			}
		}
		if ( maxExcitation > 0 ) {
			// longest excitation time plus a fixed margin
			ProtocolHandler.setMeasurementTimeout( maxExcitation + 7000 );
			log.info( "Updated sensor measurement timeout to " +
					ProtocolHandler.getMeasurementTimeout() );
		}
	}
}
