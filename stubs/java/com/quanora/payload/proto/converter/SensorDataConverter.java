// Stand-in for the maker's protobuf-to-entity converters (not available here): puts a sensor's latest data point from
// the device into the deployment's sensor entity.
package com.quanora.payload.proto.converter;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceSensors;
import com.quanora.aurora.entity.Sensors;
import com.quanora.payload.proto.DataPb;

import org.apache.log4j.Logger;

public class SensorDataConverter {
    /** The reading stored when a value cannot be had. */
    public static final double BAD_SENSOR_DATA = -888.88;

    private Logger log;

    public SensorDataConverter(Logger log) {
        this.log = log;
    }

    /**
     * Finds the device sensor with the data's UID in the deployment and sets its sensor's last data
     * point: a value the device converted is stored as it is (NaN as BAD_SENSOR_DATA); a raw count
     * is stored as the raw point and marked as needing conversion by the host.
     * @throws IllegalArgumentException when the deployment has no sensor with that UID
     */
    public void sensorDataProto2DeploymentsPojo(DataPb.SensorData data, Deployments deployment,
            long intervalMillis) {
        DeviceSensors found = null;
        for (DeviceSensors ds : deployment.getDeviceId().getDeviceSensorsCollection()) {
            if (Integer.valueOf(data.getUid()).equals(ds.getUid())) {
                found = ds;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("No device sensor with UID " + data.getUid());
        }
        Sensors sensor = found.getSensorId();
        if (data.hasValue()) {
            sensor.setLastDataPoint(Double.isNaN(data.getValue()) ? BAD_SENSOR_DATA : data.getValue());
            sensor.setLastDataPointNeedsXfer(false);
        } else if (data.hasRawValue()) {
            sensor.setRawLastDataPoint(data.getRawValue());
            sensor.setLastDataPointNeedsXfer(true);
        }
        log.debug("Sensor UID " + data.getUid() + " at " + data.getTime() + " (interval "
                + intervalMillis + " ms): value " + sensor.getLastDataPoint() + ", needs xfer "
                + sensor.isLastDataPointNeedsXfer());
    }
}
