// Stand-in for the maker's linear transfer data mapper (not available here): decodes the text
// "slope,intercept" (two decimal numbers) into the coefficients of slope * raw + intercept.
package com.quanora.xfer.mapper;

import com.quanora.xfer.xferFunction.interfaces.XferDataInterface;

public class LinearDataMapper {

    /** The two coefficients of a linear transfer function. */
    public static class LinearData implements XferDataInterface {
        public final double slope;
        public final double intercept;

        LinearData(double slope, double intercept) {
            this.slope = slope;
            this.intercept = intercept;
        }
    }

    /**
     * @param values "slope,intercept", e.g. "0.1,-40"
     * @throws IllegalArgumentException if the text is not two comma-separated numbers
     */
    public static Object decode(String values) {
        String[] parts = values.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Expected \"slope,intercept\": " + values);
        }
        return new LinearData(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }
}
