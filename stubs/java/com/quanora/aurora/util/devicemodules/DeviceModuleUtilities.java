// Stand-in for the maker's aurora utilities (not available here): tells what kind of module a device
// module is and finds modules of a device.
package com.quanora.aurora.util.devicemodules;

import com.quanora.aurora.entity.DeviceModules;
import com.quanora.aurora.entity.Devices;
import com.quanora.aurora.entity.OnsetEntityEnums;

public class DeviceModuleUtilities {

    public static boolean isObus(DeviceModules dm) {
        return OnsetEntityEnums.SENSOR_MODULE.OBUS.getId().equals(dm.getModuleId().getId());
    }

    public static boolean isAnalog(DeviceModules dm) {
        return OnsetEntityEnums.SENSOR_MODULE.ANALOG.getId().equals(dm.getModuleId().getId());
    }

    /** The device's module with this UID, or null when there is none. */
    public static DeviceModules findUid(Devices device, int uid) {
        for (DeviceModules dm : device.getDeviceModulesCollection()) {
            if (Integer.valueOf(uid).equals(dm.getUid())) {
                return dm;
            }
        }
        return null;
    }
}
