// Stand-in for the maker's aurora entity library (not available here): a kind of module (e.g.
// Communications).
package com.quanora.aurora.entity;

public class ModuleTypes {
    private Integer id;
    private String moduleType;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }
}
