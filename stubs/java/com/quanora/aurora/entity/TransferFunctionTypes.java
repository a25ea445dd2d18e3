// Stand-in for the maker's aurora entity library (not available here): a kind of transfer function (e.g.
// LINEAR); ids as in OnsetEntityEnums.TransferFunctionTypes.
package com.quanora.aurora.entity;

public class TransferFunctionTypes {
    private final Integer id;
    private final String name;

    public TransferFunctionTypes(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }
}
