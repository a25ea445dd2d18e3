// Stand-in for the maker's aurora entity facades (not available here): preferences from the reference data
// ("preference.<id>=<name>").
package com.quanora.aurora.entity.manager;

import com.quanora.aurora.entity.Preferences;

import java.util.List;

public class PreferencesFacade {

    /**
     * The preference with this name, or null when there is none. The same instance is returned
     * each time; its choices are not loaded (see PreferenceChoicesFacade).
     */
    public Preferences findByName(String name) {
        List<String[]> rows = ReferenceData.rows("preference");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i)[0].equals(name)) {
                Integer id = i + 1;
                return ReferenceData.invariant("preference." + id, () -> new Preferences(id, name));
            }
        }
        return null;
    }
}
