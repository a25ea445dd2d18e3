package com.quanora.devicecomm.task.entityloader;

import com.quanora.aurora.entity.PreferenceChoices;
import com.quanora.aurora.entity.Preferences;
import com.quanora.aurora.entity.UserPreferences;
import com.quanora.aurora.entity.Users;
import com.quanora.aurora.entity.manager.PreferenceChoicesFacade;
import com.quanora.aurora.entity.manager.PreferencesFacade;
import com.quanora.aurora.util.preferences.PreferenceUtilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class to load a user entity.
 */
public class UserEntityLoader {
    private static Logger log = Logger.getLogger(UserEntityLoader.class);

    /**
     * The local user always has this fixed id.
     */
    public static final int USER_ID = 1;


    /**
     * Creates the static user entity.
     * @param prefersUsUnits Is used to set the user's preference of unit system
     * @return The user entity
     * @throws Exception
     */
    public static Users createUser(boolean prefersUsUnits) throws Exception {
        Users user = new Users(USER_ID);
        user.setUsername("Hobolocal");
        user.setIsActive((short)1);

        // set preference for unit system
        PreferencesFacade pf = new PreferencesFacade();
        Preferences pref = pf.findByName("UnitSystem");

        // load choices for preference if not yet loaded
        if (pref.getPreferenceChoicesCollection() == null) {
            PreferenceChoicesFacade pcf = new PreferenceChoicesFacade();
            List<PreferenceChoices> choices = pcf.findByPreferenceId(pref);
            pref.setPreferenceChoicesCollection(choices);
        }

        UserPreferences userPref = new UserPreferences();
        userPref.setUserId(user);
        userPref.setIsActive((short)1);

        // The first choice whose text starts with "US" or "SI" is used.
        String unitsText = prefersUsUnits ? "US" : "SI";
        List<PreferenceChoices> choices =
            PreferenceUtilities.findChoicesStartWith(pref, unitsText);

        PreferenceChoices choice = choices.get(0);
        userPref.setPreferenceChoiceId(choice);
        log.debug("User prefers unit system for choice: " + choice + "; " + choice.getPreferenceChoice());

        List<UserPreferences> userPrefs = new ArrayList<UserPreferences>();
        userPrefs.add(userPref);
        // The user ends up with just this single preference.
        user.setUserPreferencesCollection(userPrefs);

        return user;
    }

}
