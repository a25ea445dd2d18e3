// Stand-in for the maker's aurora entity library (not available here): one stored configuration value.
package com.quanora.aurora.entity;

public class Configurations {
    private String value;

    public void setValue(String value) {
        this.value = value;
    }
}
