// Stand-in for the maker's aurora entity facades (not available here): transfer functions from the reference
// data ("xfer.<product code>.<n>=<type id>|<measurement id, empty for any>|<values>").
package com.quanora.aurora.entity.manager;

import com.quanora.aurora.entity.Products;
import com.quanora.aurora.entity.TransferFunctions;

import java.util.ArrayList;
import java.util.List;

public class TransferFunctionsFacade {

    /** The transfer functions of the product, in the order of the reference data. */
    public List<TransferFunctions> findByProductId(Products product) {
        TransferFunctionTypesFacade types = new TransferFunctionTypesFacade();
        MeasurementTypesFacade measurementTypes = new MeasurementTypesFacade();
        List<TransferFunctions> functions = new ArrayList<TransferFunctions>();
        for (String[] row : ReferenceData.rows("xfer." + product.getProductCode())) {
            functions.add(new TransferFunctions(types.findById(Integer.valueOf(row[0])),
                    row[1].isEmpty() ? null : measurementTypes.findById(Integer.valueOf(row[1])),
                    row[2]));
        }
        return functions;
    }
}
