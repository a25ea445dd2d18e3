package com.quanora.devicecomm.task.entityloader;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceModules;
import com.quanora.aurora.entity.DeviceSensors;
import com.quanora.aurora.entity.Devices;
import com.quanora.aurora.entity.MeasurementTypes;
import com.quanora.aurora.entity.ProductMeasures;
import com.quanora.aurora.entity.Products;
import com.quanora.aurora.entity.ScaledSeries;
import com.quanora.aurora.entity.Sensors;
import com.quanora.aurora.entity.manager.MeasurementTypesFacade;
import com.quanora.aurora.entity.manager.ProductMeasuresFacade;
import com.quanora.aurora.entity.manager.ProductsFacade;
import com.quanora.aurora.entity.manager.TransferFunctionsFacade;
import com.quanora.aurora.util.deviceSensor.DeviceSensorUtilities;
import com.quanora.aurora.util.devicemodules.DeviceModuleUtilities;
import com.quanora.aurora.util.sensor.SensorUtilities;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.task.ResourceBlockReader;
import com.quanora.devicecomm.task.ResourceSegment;
import com.quanora.dil.communication.command.GetSensorHeaderCommand;
import com.quanora.logger.util.ObusSensorHeaderParser;
import com.quanora.payload.proto.AnalogPb;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.HOBOPb;
import com.quanora.payload.proto.converter.SensorConfigConverter;
import com.quanora.util.datatype.ByteUtilities;
import com.quanora.xfer.xferFunction.smartSensor.XferDataSmartSensor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * Read a single sensor config record and load as POJOs.
 *
 */
public class SensorEntityLoader {
    
    private static Logger log = Logger.getLogger(SensorEntityLoader.class);

    /**
     * Upper bounds for the unspecified-voltage product brackets, tested in ascending order with
     * inclusive comparisons, so a max value equal to a bound maps to the lower bracket.
     */
    private static final float FLOAT_2_5V = Float.valueOf("2.565350935");
    private static final float FLOAT_5V = Float.valueOf("5.13070187");
    private static final float FLOAT_10V = Float.valueOf("10.26140374");
    private static final float FLOAT_20V = Float.valueOf("20.52280748");
    private static final float FLOAT_33V = Float.valueOf("41.04561496");
    
    private IoSession session;
    private ProtocolContext resourceCtx;

    /**
     * Constructor. For the communication reading the sensor headers, a session and context will be needed. If they are null and reading of headers from the sensor is
     * required, then errors will occur. 
     * @param session Communication session that will be used to read the sensor header info. 
     * @param resourceCtx Context for the resource that is used when reading header info from sensors.
     */
    public SensorEntityLoader(IoSession session, ProtocolContext resourceCtx){
        this.resourceCtx = resourceCtx;
        this.session = session;
    }

    
    /**
     * Failures inside the body are logged and not rethrown: any sensor that fails to load comes
     * back as null with its device and module links undone, so callers must handle null.
     */
    public DeviceSensors readSensorConfig(Deployments deployment,
            ConfigPb.ConfigRecord configRecord, boolean isSi) throws Exception {
        DeviceSensors ds = null;
        try {
            // Load base Config Record values & ids
            SensorConfigConverter scc = new SensorConfigConverter(log);
            ds = scc.sensorConfigProto2Pojo(configRecord, deployment, false,false);
            // Must run before validateMeasurementType, which relies on the module association made
            // here to tell OBus and analog sensors apart.
            setUpContext(ds, deployment, configRecord.getParentUID());

            // Perform special processing required for each sensor
            prepareSensor(ds, configRecord);
            validateProduct(ds);
            validateMeasurementType(ds, isSi);
        } catch (Exception e) {
            log.error("Failed to load sensor: " + ds, e);
            // A null ds means conversion itself failed, so no links exist to undo.
            if (ds != null) {
                tearDownContext(ds);
                ds = null;
            }
        }
        return ds;
    }

    private void setUpContext(DeviceSensors ds, Deployments deployment, int moduleUid) {
        Devices device = deployment.getDeviceId();
        // Set the sensor's device
        ds.setDeviceId(device);
        ds.setId(ds.getUid());
        
        // If the moduleUid matches a module of the device, associate the sensor with that module
        DeviceModules module = DeviceModuleUtilities.findUid(device, moduleUid);
        // A module already set by the converter is kept, and in that case the sensor is not added
        // to any module's list. The module's sensor collection must be non-null, which
        // SensorModuleEntityLoader ensures.
        if (module != null && ds.getDeviceModuleId() == null) {
            ds.setDeviceModuleId(module);
            module.getDeviceSensorsCollection().add(ds);
        }
    }
    
    /**
     * Undoes setUpContext on both the device and the module side; removing a sensor that is not in
     * a list is harmless because remove just returns false.
     */
    private void tearDownContext(DeviceSensors ds) {
        Devices device = ds.getDeviceId();
        if (device != null) {
            ds.setDeviceId(null);
            if (device.getDeviceSensorsCollection().remove(ds)) {
                log.debug("Removed sensor from device's list: " + ds);
            }
        }
        DeviceModules module = ds.getDeviceModuleId();
        if (module != null) {
            ds.setDeviceModuleId(null);
            if (module.getDeviceSensorsCollection().remove(ds)) {
                log.debug("Removed sensor from module's list: " + ds);
            }
        }
    }

    private void prepareSensor(DeviceSensors ds, ConfigPb.ConfigRecord configRecord) {
        ConfigPb.ComponentInfo cInfo = configRecord.getInfo();
        ConfigPb.SensorInfo info = cInfo.getExtension(ConfigPb.SensorInfo.sensor);
        
        ConfigPb.HoboInfo hInfo = null;
        if (configRecord.hasHoboInfo()) {
            hInfo = configRecord.getHoboInfo();
        }
        
        ConfigPb.ComponentSettings cSettings = null;
        ConfigPb.SensorSettings settings = null;
        if (configRecord.hasSettings()) {
            cSettings = configRecord.getSettings();
            settings = cSettings.getExtension(ConfigPb.SensorSettings.sensor);
        }
        
        if (hInfo != null && hInfo.hasLabel()) {
            ds.setSensorNotes(hInfo.getLabel());
        }
        
        // With no sensor type set, no analog product is assigned and no scaled series is read.
        if (info.hasType()) {
            // Analog
            if (info.getType() == ConfigPb.SensorType.ANALOG_SENSOR) {
                prepareAnalogSensor(ds, configRecord);
            }
            // OBus
            else if (info.getType() == ConfigPb.SensorType.OBUS_SENSOR) {
                // Save serial number in case user didn't provide a name/label
                if (ds.getSensorNotes() == null || ds.getSensorNotes().isEmpty()) {
                    ds.setSensorNotes(ds.getSensorId().getSerialNumber());
                }
            }
            // Set ScaledSeries
            Products product = ds.getSensorId().getProductId();
            // Products whose code starts with "NOSPEC", including the ones prepareAnalogSensor
            // assigns, never get a scaled series.
            boolean isUnspecified = product.getProductCode().startsWith("NOSPEC");
            if (settings != null && !isUnspecified) {
                // Only the last scaled series is used
                int seriesCount = settings.getScaledSeriesCount();
                if (seriesCount > 0) {
                    // Only the last entry counts; for a count of 3, index 2 is used.
                    ConfigPb.Scaling series = settings.getScaledSeries(seriesCount-1);
                    if (series.hasSeriesName() && !series.getSeriesName().isEmpty()) {
                        setScaledSeries(ds, series);
                    }
                }
            }
        }
    }

    private void prepareAnalogSensor( DeviceSensors ds, ConfigPb.ConfigRecord configRecord){
        // Require sensor settings in order to determine the product id
        if (!configRecord.hasSettings()) {
            throw new IllegalArgumentException("Sensor config record missing Settings");
        }
        Products product = ds.getSensorId().getProductId();
        // If not an unknown product, then nothing to do
        if (product != null && !product.getProductCode().equals("EXT-ANALOG")) {
            return;
        }
        
        ConfigPb.ComponentSettings cSettings = configRecord.getSettings();
        // Do not bother assigning a product if the sensor is not enabled
        if (cSettings.hasEnabled() && cSettings.getEnabled() == false) {
            return;
        }
        
        ConfigPb.SensorSettings settings = cSettings.getExtension(ConfigPb.SensorSettings.sensor);
        AnalogPb.AnalogSensorSettings aSettings = settings.getExtension(AnalogPb.AnalogSensorSettings.analog);
        
        // No sensor mode, so no product
        if (!aSettings.hasSensorMode()) {
            return;
        }
        
        // Verify required attributes
        if (!aSettings.hasMaxValue()) {
            return;
        }
        
        String code = null;
        
        // The first bracket whose bound is at least the max value wins, e.g. a max of 5.0 is above
        // 2.565 but within 5.13, giving "NOSPEC-V-5".
        if (aSettings.getSensorMode() == AnalogPb.AnalogSensorMode.ANALOG_VOLTAGE) {            
            if (aSettings.getMaxValue() <= FLOAT_2_5V) {
                code = "NOSPEC-V-2.5";
            }
            else if (aSettings.getMaxValue() <= FLOAT_5V) {
                code = "NOSPEC-V-5";
            }
            else if (aSettings.getMaxValue() <= FLOAT_10V) {
                code = "NOSPEC-V-10";
            }
            else if (aSettings.getMaxValue() <= FLOAT_20V) {
                code = "NOSPEC-V-20";
            }
            else if (aSettings.getMaxValue() <= FLOAT_33V) {
                code = "NOSPEC-V-33";
            }
            else {
                throw new IllegalArgumentException("Max voltage too large: " + aSettings.getMaxValue());
            }
        }
        else if(aSettings.getSensorMode() == AnalogPb.AnalogSensorMode.ANALOG_CURRENT){
            code = "NOSPEC-C-20";
        }

        ProductsFacade pf = new ProductsFacade();
        product = pf.findByProductCode(code);
        log.debug("Found Product for unspecified analog sensor: " + product);
        ds.getSensorId().setProductId(product);
        ds.getSensorId().setIsFlexsmart(false);
    }
    
    private void setScaledSeries(DeviceSensors ds, ConfigPb.Scaling scaling) {
        ScaledSeries ss = new ScaledSeries(1);
        ss.setScalingType((short) 0);
        ss.setName(scaling.getSeriesName());
        ss.setUnit(scaling.getUnits());
        ss.setMultiplier(Float.toString(scaling.getSlope()));
        ss.setOffset(Float.toString(scaling.getIntercept()));
        ss.setIsActive(true);
        // Display precision is derived from the multiplier, which is the scaling slope.
        ss.setDecimalPrecision(SensorUtilities.multiplierPrecision(ss.getMultiplierAsDouble()));
        
        List<ScaledSeries> seriesList = new ArrayList<ScaledSeries>();
        seriesList.add(ss);
        
        // Replaces any existing series collection with this single-entry list.
        ds.setScaledSeriesCollection(seriesList);
        log.debug("Added scaled series: " + ss);
    }
    
    private void validateProduct(DeviceSensors ds) throws Exception {
        Products product = ds.getSensorId().getProductId();
        if (product == null) {
            throw new IllegalArgumentException("No product for sensor: " + ds);
        }
        
        // Loaded only when the collection is null; an empty collection is not reloaded.
        if (product.getTransferFunctionsCollection() == null) {
            TransferFunctionsFacade tff = new TransferFunctionsFacade();
            product.setTransferFunctionsCollection(tff.findByProductId(product));
            log.debug("Found: " + product.getTransferFunctionsCollection().size() + " transfer functions for product: " + product);
        }
        
        if(product.getProductMeasuresCollection() == null){
            ProductMeasuresFacade pmf = new ProductMeasuresFacade();
            product.setProductMeasuresCollection( pmf.findByProductId( product ));
            log.debug("Found: " + product.getProductMeasuresCollection().size() + " product measures for product: " + product);
        }
    }
    
    private void validateMeasurementType(DeviceSensors ds, boolean isSi) throws Exception{
        Sensors sensor = ds.getSensorId();
        MeasurementTypes mt = sensor.getMeasurementTypeId();
        // If already has a type, then nothing to do.
        if (mt != null) {
            return;
        }

        Products product = sensor.getProductId();
        
        // Iterate product measures looking for a unique measure type
        for (ProductMeasures pm : product.getProductMeasuresCollection()) {
            if (mt == null) {
                mt = pm.getMeasurementTypeId();
            }
            // If they are different types, then set type to null and break (cannot determine the type correctly) 
            else if (!mt.equals(pm.getMeasurementTypeId())) {
                mt = null;
                break;
            }
        }

        // If the measurement type was found then use it
        if(mt != null){
            sensor.setMeasurementTypeId(mt);
            log.debug("Found MeasurementType for sensor: " + mt);
            return;
        }

        boolean isOBus = ds.getDeviceModuleId() != null &&
        		DeviceModuleUtilities.isObus(ds.getDeviceModuleId());
        boolean isAnalog = ds.getDeviceModuleId() != null && 
        		DeviceModuleUtilities.isAnalog(ds.getDeviceModuleId());
        
        boolean isBattery = DeviceSensorUtilities.isBattery(ds);
        // The OBus type is read from the sensor's own header over the session, so this path needs
        // the session and context given to the constructor to be non-null.
        if(isOBus){
            byte[] headerBytes = retrieveObusSensorHeader(ds.getUid());
            String mtName = null;
            try {
                XferDataSmartSensor data = ObusSensorHeaderParser.parse(headerBytes, 0, log);
                mtName = data.getMeasType();
            } catch (Exception e) {
                // The raw header is logged as hex before rethrowing, so the failure can be matched
                // to the bytes that caused it.
                log.error("Sensor header bytes: " + ByteUtilities.bytesToHex(headerBytes));
                throw e;
            }
            MeasurementTypesFacade measurementTypesFacade = new MeasurementTypesFacade();
            mt = measurementTypesFacade.findByLongName(mtName);
            sensor.setMeasurementTypeId(mt);
            log.debug("Found MeasurementType for sensor: " + mt);
        }
        // For analog and battery sensors...
        else if(isAnalog || isBattery ){
            // Find the product measure data that should be used for this sensor.
            ProductMeasures productMeasure = null;
            // The first pass wants the active default measure whose SI flag equals isSi: the
            // default SI measure when isSi is true, or the default non-SI measure when false. The
            // second pass falls back to any active default SI measure.
            boolean isDefault = true;
            for (ProductMeasures evalProductMeasure : product.getProductMeasuresCollection()) {
                // Try to find an exact match -- same isSi and same default value
                if(evalProductMeasure.isActive() &&
                        evalProductMeasure.isDefaultValue() == isDefault &&
                        evalProductMeasure.isSi() == isSi){
                    productMeasure = evalProductMeasure;
                    break;
                }
            }

            if(null == productMeasure){
                // Try to find any default measure type at this point
                for (ProductMeasures evalProductMeasure : product.getProductMeasuresCollection()) {
                    if(evalProductMeasure.isDefaultValue() &&
                            evalProductMeasure.isSi()  &&
                            evalProductMeasure.isActive()){
                        productMeasure = evalProductMeasure;
                        break;
                    }
                }                
            }            
            // Found the product measure, so use as measurement type
            mt = productMeasure.getMeasurementTypeId();
            sensor.setMeasurementTypeId(mt);
            log.debug("Found MeasurementType for sensor: " + mt);
        }
    }
    
    private byte[] retrieveObusSensorHeader(int uid){
        log.info("Retrieving OBus sensor header...");
        GetSensorHeaderCommand cmd = new GetSensorHeaderCommand(uid);
        ResourceBlockReader reader = new ResourceBlockReader(session, resourceCtx, cmd, 3);
        List<ResourceSegment> segmentList = reader.collectSegments();
        // Only the first segment and its first command response are used; any others are ignored.
        if (segmentList.size() == 0) {
            throw new RuntimeException("No records retrieved for sensor header");
        }
        HOBOPb.MessageBlock block = (HOBOPb.MessageBlock) segmentList.get(0).getContents();
        CommandPb.CommandResponse cmdResponse = block.getCmdResponse(0);
        byte[] bytes = cmdResponse.getGetSensorHeaderResp().getHeader().toByteArray();
        log.debug("Retrieved sensor header of length: " + bytes.length);
        return bytes;
    }
}
