// Stand-in for the maker's smart-sensor transfer data (not available here): the measurement type
// and linear conversion read from an OBus sensor header.
package com.quanora.xfer.xferFunction.smartSensor;

import com.quanora.xfer.xferFunction.interfaces.XferDataInterface;

public class XferDataSmartSensor implements XferDataInterface {

    private final String measType;
    private final float scale;
    private final float offset;

    public XferDataSmartSensor(String measType, float scale, float offset) {
        this.measType = measType;
        this.scale = scale;
        this.offset = offset;
    }

    /** The measurement type long name. */
    public String getMeasType() {
        return measType;
    }

    public float getScale() {
        return scale;
    }

    public float getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "measType: " + measType + ", scale: " + scale + ", offset: " + offset;
    }
}
