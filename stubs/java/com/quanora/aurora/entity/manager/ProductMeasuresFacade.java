// Stand-in for the maker's aurora entity facades (not available here): product measures from the reference
// data ("measure.<product code>.<n>=<measurement id>|<active>|<default>|<si>").
package com.quanora.aurora.entity.manager;

import com.quanora.aurora.entity.ProductMeasures;
import com.quanora.aurora.entity.Products;

import java.util.ArrayList;
import java.util.List;

public class ProductMeasuresFacade {

    /** The measures of the product, in the order of the reference data. */
    public List<ProductMeasures> findByProductId(Products product) {
        MeasurementTypesFacade measurementTypes = new MeasurementTypesFacade();
        List<ProductMeasures> measures = new ArrayList<ProductMeasures>();
        for (String[] row : ReferenceData.rows("measure." + product.getProductCode())) {
            measures.add(new ProductMeasures(measurementTypes.findById(Integer.valueOf(row[0])),
                    Boolean.parseBoolean(row[1]), Boolean.parseBoolean(row[2]),
                    Boolean.parseBoolean(row[3])));
        }
        return measures;
    }
}
