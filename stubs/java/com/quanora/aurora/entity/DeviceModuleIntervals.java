// Stand-in for the maker's aurora entity library (not available here): an interval of a device module.
package com.quanora.aurora.entity;

public class DeviceModuleIntervals {
    /** The interval in seconds. */
    private final Integer amount;

    public DeviceModuleIntervals(Integer amount) {
        this.amount = amount;
    }

    public Integer getAmount() {
        return amount;
    }
}
