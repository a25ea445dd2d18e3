// Stand-in for the maker's string transfer data (not available here): holds the transfer function's
// text as it is.
package com.quanora.xfer.xferFunction.string;

import com.quanora.xfer.xferFunction.interfaces.XferDataInterface;

public class XferDataString implements XferDataInterface {

    private final String values;

    public XferDataString(String values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return values;
    }
}
