// Stand-in for the maker's aurora utilities (not available here): picks choices of a preference.
package com.quanora.aurora.util.preferences;

import com.quanora.aurora.entity.PreferenceChoices;
import com.quanora.aurora.entity.Preferences;

import java.util.ArrayList;
import java.util.List;

public class PreferenceUtilities {

    /** The loaded choices of the preference whose text starts with prefix, in their order. */
    public static List<PreferenceChoices> findChoicesStartWith(Preferences pref, String prefix) {
        List<PreferenceChoices> found = new ArrayList<PreferenceChoices>();
        for (PreferenceChoices choice : pref.getPreferenceChoicesCollection()) {
            if (choice.getPreferenceChoice().startsWith(prefix)) {
                found.add(choice);
            }
        }
        return found;
    }
}
