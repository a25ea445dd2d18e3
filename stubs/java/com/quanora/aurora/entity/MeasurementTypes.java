// Stand-in for the maker's aurora entity library (not available here): a measurement type (e.g.
// Temperature in degC) from the reference data.
package com.quanora.aurora.entity;

public class MeasurementTypes {
    private final Integer id;
    private final String longName;
    private final UnitOfMeasures unit;

    public MeasurementTypes(Integer id, String longName, UnitOfMeasures unit) {
        this.id = id;
        this.longName = longName;
        this.unit = unit;
    }

    @Override
    public String toString() {
        return "MeasurementTypes[" + id + ": " + longName + " (" + unit + ")]";
    }
}
