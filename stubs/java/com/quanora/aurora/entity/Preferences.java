// Stand-in for the maker's aurora entity library (not available here): a user preference (e.g.
// "UnitSystem") and its choices.
package com.quanora.aurora.entity;

import java.util.Collection;

public class Preferences {
    private final Integer id;
    private final String name;
    /** Null until the choices are loaded. */
    private Collection<PreferenceChoices> preferenceChoicesCollection;

    public Preferences(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Collection<PreferenceChoices> getPreferenceChoicesCollection() {
        return preferenceChoicesCollection;
    }

    public void setPreferenceChoicesCollection(Collection<PreferenceChoices> preferenceChoicesCollection) {
        this.preferenceChoicesCollection = preferenceChoicesCollection;
    }
}
