// Stand-in for the maker's aurora entity library (not available here): a product (logger, sensor or
// battery) with its transfer functions and measures.
package com.quanora.aurora.entity;

import java.util.Collection;

public class Products {
    private final Integer id;
    private final String productCode;
    /** Product name; the device loader replaces it with the device's model number. */
    private String product;
    /** Kind of product: logger, analog, smart or battery. */
    private final String productType;
    /** Null until loaded. */
    private Collection<TransferFunctions> transferFunctionsCollection;
    /** Null until loaded. */
    private Collection<ProductMeasures> productMeasuresCollection;

    public Products(Integer id, String productCode, String product, String productType) {
        this.id = id;
        this.productCode = productCode;
        this.product = product;
        this.productType = productType;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProductType() {
        return productType;
    }

    public Collection<TransferFunctions> getTransferFunctionsCollection() {
        return transferFunctionsCollection;
    }

    public void setTransferFunctionsCollection(Collection<TransferFunctions> transferFunctionsCollection) {
        this.transferFunctionsCollection = transferFunctionsCollection;
    }

    public Collection<ProductMeasures> getProductMeasuresCollection() {
        return productMeasuresCollection;
    }

    public void setProductMeasuresCollection(Collection<ProductMeasures> productMeasuresCollection) {
        this.productMeasuresCollection = productMeasuresCollection;
    }

    /**
     * The first loaded transfer function for the measurement type or for any type (no type of its
     * own); null when there is none.
     */
    public TransferFunctions getTransferFunction(MeasurementTypes mt) {
        for (TransferFunctions tf : transferFunctionsCollection) {
            if (tf.getMeasurementTypeId() == null || tf.getMeasurementTypeId().equals(mt)) {
                return tf;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Products[" + id + ": " + productCode + "]";
    }
}
