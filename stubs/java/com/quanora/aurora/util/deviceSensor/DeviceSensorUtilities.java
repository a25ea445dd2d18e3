// Stand-in for the maker's aurora utilities (not available here): tells what kind of sensor a device
// sensor is.
package com.quanora.aurora.util.deviceSensor;

import com.quanora.aurora.entity.DeviceSensors;
import com.quanora.aurora.entity.Products;

public class DeviceSensorUtilities {

    /** True when the sensor's product is a battery (product type "battery" in the reference data). */
    public static boolean isBattery(DeviceSensors ds) {
        Products product = ds.getSensorId().getProductId();
        return product != null && "battery".equals(product.getProductType());
    }
}
