// Stand-in for the maker's aurora entity library (not available here): the choice a user made for one
// preference.
package com.quanora.aurora.entity;

public class UserPreferences {
    private Users userId;
    private short isActive;
    private PreferenceChoices preferenceChoiceId;

    public void setUserId(Users userId) {
        this.userId = userId;
    }

    public void setIsActive(short isActive) {
        this.isActive = isActive;
    }

    public PreferenceChoices getPreferenceChoiceId() {
        return preferenceChoiceId;
    }

    public void setPreferenceChoiceId(PreferenceChoices preferenceChoiceId) {
        this.preferenceChoiceId = preferenceChoiceId;
    }
}
