// Stand-in for the maker's transfer function evaluator (not available here): converts a raw sensor
// value to a real one. Only LINEAR (slope * raw + intercept) and OBUS (header scale * raw + offset)
// are evaluated; other types are not supported here.
package com.quanora.xfer;

import com.quanora.xfer.mapper.LinearDataMapper;
import com.quanora.xfer.xferFunction.XferFunctionFactory;
import com.quanora.xfer.xferFunction.interfaces.XferDataInterface;
import com.quanora.xfer.xferFunction.smartSensor.XferDataSmartSensor;

import org.apache.log4j.Logger;

public class XferFunctionEvaluator {

    private Logger log = Logger.getLogger(XferFunctionEvaluator.class);
    private final int typeId;
    private XferDataInterface parameters;

    public XferFunctionEvaluator(int typeId) {
        this.typeId = typeId;
    }

    public void setLogWriter(Logger log) {
        this.log = log;
    }

    public void setParameters(XferDataInterface data) {
        this.parameters = data;
    }

    /** Converts inputs[0], the raw value. */
    public double xfer(int[] inputs) {
        double result;
        if (typeId == XferFunctionFactory.LINEAR) {
            LinearDataMapper.LinearData d = (LinearDataMapper.LinearData) parameters;
            result = d.slope * inputs[0] + d.intercept;
        } else if (typeId == XferFunctionFactory.OBUS) {
            XferDataSmartSensor s = (XferDataSmartSensor) parameters;
            result = (double) s.getScale() * inputs[0] + (double) s.getOffset();
        } else {
            throw new UnsupportedOperationException("Transfer function type " + typeId + " is not supported");
        }
        log.debug("Transfer function type " + typeId + ": " + inputs[0] + " -> " + result);
        return result;
    }
}
