// Stand-in for the maker's aurora entity facades (not available here): products from the reference data
// ("product.<code>=<id>|<name>|<type>").
package com.quanora.aurora.entity.manager;

import com.quanora.aurora.entity.Products;

public class ProductsFacade {

    /**
     * A new product entity for the code (its transfer functions and measures not loaded), or null
     * when the code is unknown.
     */
    public Products findByProductCode(String code) {
        String[] row = ReferenceData.row("product." + code);
        return row == null ? null : new Products(Integer.valueOf(row[0]), code, row[1], row[2]);
    }
}
