// Stand-in for the maker's aurora entity library (not available here): one measurement type a product can
// report, with its SI and default flags.
package com.quanora.aurora.entity;

public class ProductMeasures {
    private final MeasurementTypes measurementTypeId;
    private final boolean active;
    private final boolean defaultValue;
    private final boolean si;

    public ProductMeasures(MeasurementTypes measurementTypeId, boolean active, boolean defaultValue,
            boolean si) {
        this.measurementTypeId = measurementTypeId;
        this.active = active;
        this.defaultValue = defaultValue;
        this.si = si;
    }

    public MeasurementTypes getMeasurementTypeId() {
        return measurementTypeId;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public boolean isSi() {
        return si;
    }
}
