// Stand-in for the maker's protobuf-to-entity converters (not available here): turns the config record of a sensor into
// a device sensor of the deployment's device.
package com.quanora.payload.proto.converter;

import com.quanora.aurora.entity.Deployments;
import com.quanora.aurora.entity.DeviceSensors;
import com.quanora.aurora.entity.Sensors;
import com.quanora.aurora.entity.manager.ProductsFacade;
import com.quanora.payload.proto.ConfigPb;

import org.apache.log4j.Logger;

public class SensorConfigConverter {
    private Logger log;

    public SensorConfigConverter(Logger log) {
        this.log = log;
    }

    /**
     * Builds the device sensor and its sensor (serial number, the product whose code is the model
     * number, null when the code is unknown) and adds it to the deployment's device. The
     * measurement type is left to the caller, which takes it from the product, the smart sensor's
     * header or the user's unit system. The sensor is active unless its settings disable it.
     * Module links are left to the caller. The two flags are the maker's persistence options; every
     * caller passes false and, with no database here, they change nothing.
     */
    public DeviceSensors sensorConfigProto2Pojo(ConfigPb.ConfigRecord configRecord,
            Deployments deployment, boolean persist, boolean merge) {
        ConfigPb.ComponentInfo cInfo = configRecord.getInfo();

        Sensors sensor = new Sensors();
        sensor.setSerialNumber(cInfo.getSerialNumber());
        sensor.setProductId(new ProductsFacade().findByProductCode(cInfo.getModelNumber()));

        DeviceSensors ds = new DeviceSensors();
        ds.setUid(configRecord.getUid());
        ds.setSensorId(sensor);
        ds.setIsActive(!configRecord.getSettings().hasEnabled()
                || configRecord.getSettings().getEnabled());
        deployment.getDeviceId().getDeviceSensorsCollection().add(ds);
        log.debug("Converted sensor UID " + ds.getUid() + ", model " + cInfo.getModelNumber()
                + ", product " + sensor.getProductId());
        return ds;
    }
}
