/*
 * Reads the latest measurement of each active sensor of a deployed device and stores it on the
 * deployment's sensor objects. updateSensorData looks up the deployment, pauses scheduled
 * keepalives, and walks the OBUS and analog modules, then the battery sensors. For each sensor it
 * sends a latest-measurements command for that sensor's UID, converts the returned protobuf blocks
 * into the deployment and, when the stored value still needs it, applies the product's transfer
 * function. Cancellation is a synchronized flag checked between sensors and reads, and completion
 * is set in a finally block. Most read and conversion errors set a failure flag that callers read
 * through hasDataReadFailures instead of ending the run.
 */
package com.quanora.devicecomm.task;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceModules;
import com.quanora.aurora.entity.DeviceSensors;
import com.quanora.aurora.entity.Devices;
import com.quanora.aurora.entity.MeasurementTypes;
import com.quanora.aurora.entity.OnsetEntityEnums;
import com.quanora.aurora.entity.Products;
import com.quanora.aurora.entity.TransferFunctions;
import com.quanora.aurora.util.deviceSensor.DeviceSensorUtilities;
import com.quanora.aurora.util.devicemodules.DeviceModuleUtilities;
import com.quanora.devicecomm.DeviceContext;
import com.quanora.devicecomm.SessionManager;
import com.quanora.devicecomm.entity.DeploymentsFacade;
import com.quanora.devicecomm.protocol.ProtocolContext;
import com.quanora.devicecomm.protocol.ProtocolFactory;
import com.quanora.devicecomm.protocol.ResourceManagementProtocol;
import com.quanora.dil.communication.command.GetLatestMeasurementsCommand;
import com.quanora.logger.util.ObusSensorHeaderParser;
import com.quanora.payload.proto.DataPb;
import com.quanora.payload.proto.HOBOPb;
import com.quanora.payload.proto.converter.SensorDataConverter;
import com.quanora.util.datatype.ByteUtilities;
import com.quanora.xfer.XferFunctionEvaluator;
import com.quanora.xfer.mapper.LinearDataMapper;
import com.quanora.xfer.xferFunction.XferFunctionFactory;
import com.quanora.xfer.xferFunction.interfaces.XferDataInterface;
import com.quanora.xfer.xferFunction.string.XferDataString;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/*
- reads the latest measurements of the active OBUS, analog and battery sensors
  of the deployed device into the deployment's sensor objects
*/

public class DataCollectionTask {

    private static Logger log = Logger.getLogger(DataCollectionTask.class);

    private IoSession session;
    private DeviceContext deviceCtx;
    private ResourceManagementProtocol resourceProtocol;
    private ProtocolContext resourceCtx;
    /**
     * completionFlag and canceledFlag go through synchronized methods so another thread can poll
     * or cancel; dataReadFailureFlag starts false and is only ever set to true.
     */
    private boolean completionFlag;
    private boolean canceledFlag;
    private boolean dataReadFailureFlag;

    // client who wants cancel notification
    private DataCollectionClient eventClient;

    public DataCollectionTask(DeviceContext ctx) {
        this.deviceCtx = ctx;

        SessionManager mgr = ctx.getSessionManager();
        session = mgr.getSession(ctx.getSerialNumber());

        // create resource manager protocol context
        resourceCtx = mgr.getProtocolContext(ProtocolFactory.Ids.RESOURCE_CONFIG, session);
        resourceProtocol =
                (ResourceManagementProtocol) resourceCtx.getProtocol();

        completionFlag = false;
        dataReadFailureFlag = false;
        canceledFlag = false;
    }

    /*  Read battery voltage and latest measurements
        Update each component of deployment
        WILL BLOCK UNTIL COMPLETE
        Caller must:
            check for cancellation
            notify user
    */
    public void updateSensorData() throws Exception {
        // The helper is fetched before the try because the finally block needs it to re-enable
        // keepalives.
        SystemProtocolHelper sysHelper = deviceCtx.getSystemProtocolHelper();
        try {
            DeploymentsFacade facade = new DeploymentsFacade(deviceCtx);
            Deployments deployment = facade.find();
            // With no deployment it returns early, and the finally block still marks the task
            // complete and re-enables keepalives.
            if( deployment == null )
                return;

            Devices device = deployment.getDeviceId();
            sysHelper.setKeepaliveSchedulerEnabled(false);

            Thread.sleep(200);

            // collect data for each OBUS and analog module
            for( DeviceModules dm : device.getActiveDeviceModulesCollection()) {
                // A cancel breaks out of the module loop, and the battery loop's first check then
                // returns at once, so no battery read follows a cancel.
                if( isUpdateCanceled()) break;

                if( DeviceModuleUtilities.isObus(dm) || DeviceModuleUtilities.isAnalog(dm) )
                    updateSensorData(deployment, dm);
            }

            // collect battery voltages
            for( DeviceSensors ds : device.getActiveDeviceSensorsCollection()) {
                if( isUpdateCanceled() ) return;

                if( DeviceSensorUtilities.isBattery(ds))
                    updateSensorData(deployment, ds);
            }
        } catch(Exception e) {
            // Only exceptions that escape the per-sensor handling reach here; they mark the
            // failure flag and are rethrown after the finally block runs.
            dataReadFailureFlag =true;
            throw e;
        } finally {
            // Completion is set before the cancel notification, so a client told of the
            // cancellation already sees isComplete return true.
            setComplete(true);
            sysHelper.setKeepaliveSchedulerEnabled(true);

            // The client is notified only if cancelUpdate ran before this point, and the call
            // happens on the thread that ran the update.
            if( isUpdateCanceled() ) {
                log.info("DataCollectionTask cancellation completed.");
                if( eventClient != null ) eventClient.updateCanceled();
            }
        }
    }

    public synchronized boolean isComplete() {
        return completionFlag;
    }

    public boolean hasDataReadFailures() {
        return dataReadFailureFlag;
    }

    /**
     * Only sets a flag; the running update stops at its next check and calls client.updateCanceled
     * from its finally block. A later call replaces the client, and a cancel after the update has
     * finished brings no notification.
     */
    public synchronized void cancelUpdate(DataCollectionClient client) {
        canceledFlag = true;
        this.eventClient = client;
        log.warn("DataCollectionTask canceled by client");
    }

    public synchronized boolean isUpdateCanceled() {
        return canceledFlag;
    }


    /*
        collect data for a specific device module
    */
    private void updateSensorData(Deployments deployment, DeviceModules dm) throws Exception {
        // A module whose sensors are all filtered out is skipped with a debug log and does not set
        // the failure flag.
        List<DeviceSensors> validSensors = collectValidSensors(dm);
        if(validSensors.isEmpty()) {
            log.debug("Can't collect data for module; no sensors: " + dm);
            return;
        }

        for(DeviceSensors ds : validSensors) {
            if ( isUpdateCanceled() ) break;
            updateSensorData(deployment, ds);
        }
    }

    private void updateSensorData(Deployments deployment, DeviceSensors ds) throws Exception {
        // The last data point is cleared before the read, so a sensor whose read returns nothing
        // ends with null rather than a stale value; the NeedsXfer flag is reset so that only data
        // stored by this read can request a conversion.
        ds.getSensorId().setLastDataPoint(null);
        ds.getSensorId().setLastDataPointNeedsXfer(false);

        // get raw data
        List<DataPb.SensorData> deviceDataList = retrieveMeasurements(ds);
        // The whole list is applied to the deployment rather than to ds directly, with each data
        // block carrying its own UID.
        updateSensorRawData(deployment, deviceDataList);

        // convert the raw data point if the device did not
        if (ds.getSensorId().isLastDataPointNeedsXfer()) {
            convertRawToReal(ds);
        }
    }

    private List<DeviceSensors> collectValidSensors(DeviceModules dm) {
        List<DeviceSensors> validSensors = new ArrayList<DeviceSensors>();
        for( DeviceSensors ds : dm.getActiveDeviceSensorsCollection()) {

            if( ds.getUid() == null) {
                log.debug("Ignoring sensor with null UID: " + ds);
                continue;
            }

            Products product = ds.getSensorId().getProductId();
            // A sensor is skipped when its UID is null, its product is missing, or its product
            // code is EXT-ANALOG.
            if( product == null || product.getProductCode().equals("EXT-ANALOG")) {
                log.debug("Ignoring channel with no data expected; UID: " + ds.getUid());
                continue;
            }

            validSensors.add(ds);
        }
        return validSensors;
    }

    private void convertRawToReal(DeviceSensors ds){
        Products product = ds.getSensorId().getProductId();
        MeasurementTypes mt = ds.getSensorId().getMeasurementTypeId();
        // The transfer function is chosen by the product and the sensor's measurement type, and
        // the raw last data point is the evaluator's single input. Exceptions from building or
        // running the evaluator clear the point and its NeedsXfer flag and mark a read failure
        // instead of propagating.
        TransferFunctions xferFunc  = product.getTransferFunction(mt);
        try{
            XferFunctionEvaluator evaluator = getXferEvaluator(xferFunc);
            int[] xferInputs = new int[1];
            //set the raw data point to convert
            xferInputs[0] = ds.getSensorId().getRawLastDataPoint();
            //converted current data point
            double realLastData = evaluator.xfer(xferInputs);
            // A NaN result is stored as the converter's BAD_SENSOR_DATA marker rather than as NaN.
            if( Double.isNaN(realLastData))
                realLastData = SensorDataConverter.BAD_SENSOR_DATA;
            ds.getSensorId().setLastDataPoint(realLastData);
            log.debug("Last data point in SI: " + realLastData);
        }
        catch (Exception e) {
            ds.getSensorId().setLastDataPointNeedsXfer(false);
            ds.getSensorId().setLastDataPoint(null);
            dataReadFailureFlag = true;
            log.error("Exception converting raw to real", e);
        }
    }


    /*
     * Converts the GPB sensor data and adds it to the deployment
     */
    public void updateSensorRawData(Deployments deployment, List<DataPb.SensorData> deviceDataList) {
        SensorDataConverter sdc = new SensorDataConverter(log);

        for (DataPb.SensorData sensorData : deviceDataList) {
            log.debug("Processing new sensorData block... time: " + sensorData.getTime() + ", uid: " + sensorData.getUid());

            // convert sample period to milliseconds
            long interval = (sensorData.hasLoggingInterval() ? (sensorData.getLoggingInterval() * 1000) : 0L);

            // save the default timezone, restored after conversion
            TimeZone tz = TimeZone.getDefault();
            try {
                // Convert this GPB sensor data and add it to the deployment
                sdc.sensorDataProto2DeploymentsPojo(sensorData, deployment, interval);
            } catch (Exception e) {
                // A failed block is logged and flagged, but the remaining blocks in the list are
                // still processed.
                dataReadFailureFlag = true;
                log.error("Exception reading sensor GPB data", e);
            } finally {
                // restore the default timezone
                TimeZone.setDefault(tz);
            }
        }
    }

    private List<DataPb.SensorData> retrieveMeasurements(DeviceSensors ds) {
        log.info("Retrieving latest sensor measurements...");

        List<Integer> uidList = new ArrayList<Integer>();
        uidList.add(ds.getUid());
        GetLatestMeasurementsCommand cmd = new GetLatestMeasurementsCommand(false, uidList);
        ResourceBlockReader reader;
        List<ResourceSegment> segmentList = new ArrayList<>();

        try {
            // read the measurements, retrying once if nothing was returned
            final int maxread = 2;
            // At most two reads: the loop stops as soon as a read returns any segment or the
            // update is canceled, and an exception in the first read ends the retries.
            for(int i=0; i<maxread && segmentList.size() == 0 && !isUpdateCanceled(); i++) {
                reader = new ResourceBlockReader(
                        session,
                        resourceCtx,
                        cmd,
                        0);

                segmentList = reader.collectSegments(false);
            }
        } catch (Exception e) {
            dataReadFailureFlag = true;
            log.error("Exception retrieving measurements", e);
        }

        // Whether the reads came back empty, were skipped by a cancel or threw, the result counts
        // as a failure and an empty list is returned, so the caller stores and converts nothing.
        if( segmentList.size() == 0 ) {
            dataReadFailureFlag = true;
            log.warn("No data records retrieved");
            return new ArrayList<>();
        }

        // Only the first segment is used, and its contents are cast to a MessageBlock.
        HOBOPb.MessageBlock block = (HOBOPb.MessageBlock)segmentList.get(0).getContents();
        log.info("Found " + block.getSensorDataCount() + " data records");
        // A block with zero sensor data records also counts as a read failure.
        if (block.getSensorDataCount() == 0) {
            dataReadFailureFlag = true;
            return new ArrayList<>();
        }

        return block.getSensorDataList();
    }

    /*
    * Builds an evaluator for the given transfer function
    */
    private XferFunctionEvaluator getXferEvaluator(TransferFunctions xferFunc) throws Exception {

        Integer xferFuncTypeId = xferFunc.getTransferTypeId().getId();
        XferFunctionFactory factory = XferFunctionFactory.getXferFunctionFactory(xferFuncTypeId);
        XferFunctionEvaluator evaluator = factory.getXferFunctionEvaluator();
        evaluator.setLogWriter(log);

        // Parse transfer value into its data parts and set it in the evaluator
        Object xferData = null;
        // Parameter parsing is keyed by the same type id as the factory: OBUS values are hex text
        // decoded to bytes and parsed as a sensor header from offset 0, STRING values are wrapped
        // as they are, LINEAR values are decoded by the linear mapper, and SCRIPT or any other
        // type leaves the parameters null.
        if (xferFuncTypeId.equals(OnsetEntityEnums.TransferFunctionTypes.OBUS.getId())) {
            byte[] xferBytes = ByteUtilities.hexToBytes(xferFunc.getTransferFunctionValues());
            xferData = ObusSensorHeaderParser.parse(xferBytes, 0, log);
        } else if (xferFuncTypeId.equals(OnsetEntityEnums.TransferFunctionTypes.SCRIPT.getId())) {
            // script functions get no parameters
        } else if (xferFuncTypeId.equals(OnsetEntityEnums.TransferFunctionTypes.STRING.getId())) {
            xferData = new XferDataString(xferFunc.getTransferFunctionValues());
        }else if (xferFuncTypeId.equals(OnsetEntityEnums.TransferFunctionTypes.LINEAR.getId())) {
            xferData = LinearDataMapper.decode(xferFunc.getTransferFunctionValues());
        }
        evaluator.setParameters((XferDataInterface) xferData);

        return evaluator;
    }

    /**
     * Synchronized like isComplete, so a polling thread sees the flag set by the finally block in
     * updateSensorData.
     */
    private synchronized void setComplete(boolean flag) {
        completionFlag = flag;
    }
}
