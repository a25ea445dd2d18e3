// Stand-in for the maker's aurora entity library (not available here): one choice of a preference (e.g.
// "SI (metric)" for "UnitSystem").
package com.quanora.aurora.entity;

public class PreferenceChoices {
    private final Integer id;
    private final Preferences preferenceId;
    private final String preferenceChoice;

    public PreferenceChoices(Integer id, Preferences preferenceId, String preferenceChoice) {
        this.id = id;
        this.preferenceId = preferenceId;
        this.preferenceChoice = preferenceChoice;
    }

    public Preferences getPreferenceId() {
        return preferenceId;
    }

    public String getPreferenceChoice() {
        return preferenceChoice;
    }
}
