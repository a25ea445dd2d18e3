// Stand-in for the maker's aurora entity facades (not available here): units of measure from the reference
// data ("unit.<id>=<unit>|<active>").
package com.quanora.aurora.entity.manager;

import com.quanora.aurora.entity.UnitOfMeasures;

import java.util.ArrayList;
import java.util.List;

public class UnitOfMeasuresFacade {

    /** The unit, or null when the reference data has no such id. */
    public UnitOfMeasures findById(Integer id) {
        return ReferenceData.invariant("unit." + id, () -> {
            String[] row = ReferenceData.row("unit." + id);
            return row == null ? null : new UnitOfMeasures(id, row[0]);
        });
    }

    /** The active units, in id order. */
    public List<UnitOfMeasures> findAllActive() {
        List<UnitOfMeasures> units = new ArrayList<UnitOfMeasures>();
        List<String[]> rows = ReferenceData.rows("unit");
        for (int i = 0; i < rows.size(); i++) {
            if (Boolean.parseBoolean(rows.get(i)[1])) {
                units.add(findById(i + 1));
            }
        }
        return units;
    }
}
