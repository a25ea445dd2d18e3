// Stand-in for the maker's aurora entity library (not available here): a unit of measure (e.g. degC).
package com.quanora.aurora.entity;

public class UnitOfMeasures {
    private final Integer id;
    private final String unit;

    public UnitOfMeasures(Integer id, String unit) {
        this.id = id;
        this.unit = unit;
    }

    @Override
    public String toString() {
        return unit;
    }
}
