// Stand-in for the maker's transfer function factory (not available here): one factory per
// transfer function type id, handing out evaluators for that type.
package com.quanora.xfer.xferFunction;

import com.quanora.xfer.XferFunctionEvaluator;

public class XferFunctionFactory {

    /** Transfer function type ids. */
    public static final int LINEAR = 1;
    public static final int OBUS = 2;
    public static final int STRING = 3;
    public static final int SCRIPT = 4;

    private final int typeId;

    private XferFunctionFactory(int typeId) {
        this.typeId = typeId;
    }

    /** @throws IllegalArgumentException for an unknown type id */
    public static XferFunctionFactory getXferFunctionFactory(Integer typeId) {
        if (typeId < LINEAR || typeId > SCRIPT) {
            throw new IllegalArgumentException("Unknown transfer function type " + typeId);
        }
        return new XferFunctionFactory(typeId);
    }

    public XferFunctionEvaluator getXferFunctionEvaluator() {
        return new XferFunctionEvaluator(typeId);
    }
}
