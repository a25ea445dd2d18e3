// Stand-in for the maker's aurora entity facades (not available here): module types from the reference data
// ("moduletype.<id>=<name>").
package com.quanora.aurora.entity.manager;

import com.quanora.aurora.entity.ModuleTypes;

public class ModuleTypesFacade {

    /** The module type, or null when the reference data has no such id. */
    public ModuleTypes findById(Integer id) {
        return ReferenceData.invariant("moduletype." + id, () -> {
            String[] row = ReferenceData.row("moduletype." + id);
            if (row == null) {
                return null;
            }
            ModuleTypes moduleType = new ModuleTypes();
            moduleType.setId(id);
            moduleType.setModuleType(row[0]);
            return moduleType;
        });
    }
}
