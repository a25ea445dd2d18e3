// Stand-in for the maker's aurora utilities (not available here): reads a user's preferences.
package com.quanora.aurora.util.user;

import com.quanora.aurora.entity.UserPreferences;
import com.quanora.aurora.entity.Users;

public class UserUtilities {
    private static final String UNITS_PREFERENCE = "UnitSystem";

    /** The user's choice for the "UnitSystem" preference, or null when the user made none. */
    public static UserPreferences unitsPreference(Users user) {
        for (UserPreferences up : user.getUserPreferencesCollection()) {
            if (UNITS_PREFERENCE.equals(up.getPreferenceChoiceId().getPreferenceId().getName())) {
                return up;
            }
        }
        return null;
    }
}
