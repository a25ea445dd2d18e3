// Stand-in for the maker's aurora entity facades (not available here): measurement types from the reference
// data ("measurement.<id>=<long name>|<unit id>").
package com.quanora.aurora.entity.manager;

import com.quanora.aurora.entity.MeasurementTypes;

import java.util.List;

public class MeasurementTypesFacade {

    /** The measurement type, or null when the reference data has no such id. */
    public MeasurementTypes findById(Integer id) {
        return ReferenceData.invariant("measurement." + id, () -> {
            String[] row = ReferenceData.row("measurement." + id);
            return row == null ? null : new MeasurementTypes(id, row[0],
                    new UnitOfMeasuresFacade().findById(Integer.valueOf(row[1])));
        });
    }

    /** The first (lowest id) measurement type with this long name, or null when there is none. */
    public MeasurementTypes findByLongName(String name) {
        List<String[]> rows = ReferenceData.rows("measurement");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i)[0].equals(name)) {
                return findById(i + 1);
            }
        }
        return null;
    }
}
