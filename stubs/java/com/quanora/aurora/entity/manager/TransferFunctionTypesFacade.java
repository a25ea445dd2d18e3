// Stand-in for the maker's aurora entity facades (not available here): transfer function types from the
// reference data ("xfertype.<id>=<name>").
package com.quanora.aurora.entity.manager;

import com.quanora.aurora.entity.TransferFunctionTypes;

public class TransferFunctionTypesFacade {

    /** The transfer function type, or null when the reference data has no such id. */
    public TransferFunctionTypes findById(Integer id) {
        return ReferenceData.invariant("xfertype." + id, () -> {
            String[] row = ReferenceData.row("xfertype." + id);
            return row == null ? null : new TransferFunctionTypes(id, row[0]);
        });
    }
}
