// Stand-in for the maker's aurora entity library (not available here): a module model (e.g. WIFI, OBUS).
package com.quanora.aurora.entity;

public class Modules {
    private Integer id;
    private ModuleTypes moduleTypes;
    private String moduleCode;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setModuleTypes(ModuleTypes moduleTypes) {
        this.moduleTypes = moduleTypes;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }
}
