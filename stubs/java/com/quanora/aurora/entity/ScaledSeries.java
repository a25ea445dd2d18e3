// Stand-in for the maker's aurora entity library (not available here): a user scaling (multiplier and
// offset) of a sensor's readings into a named series.
package com.quanora.aurora.entity;

public class ScaledSeries {
    private final Integer id;
    private short scalingType;
    private String name;
    private String unit;
    private String multiplier;
    private String offset;
    private boolean isActive;
    private int decimalPrecision;

    public ScaledSeries(Integer id) {
        this.id = id;
    }

    public void setScalingType(short scalingType) {
        this.scalingType = scalingType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setMultiplier(String multiplier) {
        this.multiplier = multiplier;
    }

    public double getMultiplierAsDouble() {
        return Double.parseDouble(multiplier);
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setDecimalPrecision(int decimalPrecision) {
        this.decimalPrecision = decimalPrecision;
    }
}
