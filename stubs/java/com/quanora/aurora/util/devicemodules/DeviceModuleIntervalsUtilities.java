// Stand-in for the maker's aurora utilities (not available here): reads the intervals of a device module.
package com.quanora.aurora.util.devicemodules;

import com.quanora.aurora.entity.DeviceModuleIntervals;
import com.quanora.aurora.entity.DeviceModules;

public class DeviceModuleIntervalsUtilities {

    /** The module's logging interval (seconds; the amount is null when the module has none). */
    public static DeviceModuleIntervals loggingInterval(DeviceModules dm) {
        return new DeviceModuleIntervals(dm.getLoggingInterval());
    }
}
