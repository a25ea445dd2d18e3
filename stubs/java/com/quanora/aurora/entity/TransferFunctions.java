// Stand-in for the maker's aurora entity library (not available here): how a product's raw counts convert
// to readings of a measurement type.
package com.quanora.aurora.entity;

public class TransferFunctions {
    private final TransferFunctionTypes transferTypeId;
    /** Null when the function serves every measurement type of the product. */
    private final MeasurementTypes measurementTypeId;
    /** Parameters, as text the type's xfer decoder reads (e.g. "slope,intercept" for LINEAR). */
    private final String transferFunctionValues;

    public TransferFunctions(TransferFunctionTypes transferTypeId, MeasurementTypes measurementTypeId,
            String transferFunctionValues) {
        this.transferTypeId = transferTypeId;
        this.measurementTypeId = measurementTypeId;
        this.transferFunctionValues = transferFunctionValues;
    }

    public TransferFunctionTypes getTransferTypeId() {
        return transferTypeId;
    }

    public MeasurementTypes getMeasurementTypeId() {
        return measurementTypeId;
    }

    public String getTransferFunctionValues() {
        return transferFunctionValues;
    }
}
