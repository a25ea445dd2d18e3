// Stand-in for the maker's aurora utilities (not available here): display rules for sensor readings.
package com.quanora.aurora.util.sensor;

public class SensorUtilities {
    /** Decimal places of a reading scaled by 1. */
    private static final int BASE_PRECISION = 2;

    /**
     * Decimal places to show a series scaled by multiplier: two, plus one for each decade the
     * multiplier lies below 1 (0.5 gives 3, 0.01 gives 4).
     */
    public static int multiplierPrecision(double multiplier) {
        if (multiplier == 0) {
            return BASE_PRECISION;
        }
        return BASE_PRECISION + Math.max(0, (int) Math.ceil(-Math.log10(Math.abs(multiplier))));
    }
}
