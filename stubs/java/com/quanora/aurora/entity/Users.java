// Stand-in for the maker's aurora entity library (not available here): a user and the user's preferences.
package com.quanora.aurora.entity;

import java.util.Collection;

public class Users {
    private final Integer id;
    private String username;
    private short isActive;
    private Collection<UserPreferences> userPreferencesCollection;

    public Users(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setIsActive(short isActive) {
        this.isActive = isActive;
    }

    public Collection<UserPreferences> getUserPreferencesCollection() {
        return userPreferencesCollection;
    }

    public void setUserPreferencesCollection(Collection<UserPreferences> userPreferencesCollection) {
        this.userPreferencesCollection = userPreferencesCollection;
    }
}
