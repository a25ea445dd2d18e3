// Stand-in for the maker's aurora entity facades (not available here): preference choices from the reference
// data ("choice.<id>=<preference id>|<choice text>").
package com.quanora.aurora.entity.manager;

import com.quanora.aurora.entity.PreferenceChoices;
import com.quanora.aurora.entity.Preferences;

import java.util.ArrayList;
import java.util.List;

public class PreferenceChoicesFacade {

    /** The choices of the preference, in id order. */
    public List<PreferenceChoices> findByPreferenceId(Preferences pref) {
        List<PreferenceChoices> choices = new ArrayList<PreferenceChoices>();
        List<String[]> rows = ReferenceData.rows("choice");
        for (int i = 0; i < rows.size(); i++) {
            if (Integer.valueOf(rows.get(i)[0]).equals(pref.getId())) {
                choices.add(new PreferenceChoices(i + 1, pref, rows.get(i)[1]));
            }
        }
        return choices;
    }
}
