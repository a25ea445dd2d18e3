// Stand-in for the maker's aurora entity library (not available here): a sensor, its product, measurement
// type and last data point.
package com.quanora.aurora.entity;

public class Sensors {
    private String serialNumber;
    private Products productId;
    private MeasurementTypes measurementTypeId;
    private boolean isFlexsmart;
    /** Last reading in the measurement type's unit; null when there is none. */
    private Double lastDataPoint;
    /** Last raw count, when the host has to convert it. */
    private int rawLastDataPoint;
    private boolean lastDataPointNeedsXfer;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Products getProductId() {
        return productId;
    }

    public void setProductId(Products productId) {
        this.productId = productId;
    }

    public MeasurementTypes getMeasurementTypeId() {
        return measurementTypeId;
    }

    public void setMeasurementTypeId(MeasurementTypes measurementTypeId) {
        this.measurementTypeId = measurementTypeId;
    }

    public void setIsFlexsmart(boolean isFlexsmart) {
        this.isFlexsmart = isFlexsmart;
    }

    public Double getLastDataPoint() {
        return lastDataPoint;
    }

    public void setLastDataPoint(Double lastDataPoint) {
        this.lastDataPoint = lastDataPoint;
    }

    public int getRawLastDataPoint() {
        return rawLastDataPoint;
    }

    public void setRawLastDataPoint(int rawLastDataPoint) {
        this.rawLastDataPoint = rawLastDataPoint;
    }

    public boolean isLastDataPointNeedsXfer() {
        return lastDataPointNeedsXfer;
    }

    public void setLastDataPointNeedsXfer(boolean lastDataPointNeedsXfer) {
        this.lastDataPointNeedsXfer = lastDataPointNeedsXfer;
    }
}
