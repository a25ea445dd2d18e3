// Stand-in for the maker's signal strength reading (not available here). A GSM modem reports RSSI
// as 0-31 (-113 dBm to -51 dBm in 2 dB steps), or 99 when unknown.
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.CommModuleType;

public class ReceivedSignalStrengthIndication {

    private static final int GSM_UNKNOWN = 99;

    private final CommModuleType type;
    private final int rssi;

    public ReceivedSignalStrengthIndication(CommModuleType type, int rssi) {
        this.type = type;
        this.rssi = rssi;
    }

    /** @return the signal strength in dBm, or 0 when the modem does not know it */
    public int getDisplayValue() {
        return rssi == GSM_UNKNOWN ? 0 : -113 + 2 * rssi;
    }

    @Override
    public String toString() {
        return type + " RSSI " + rssi + " (" + getDisplayValue() + " dBm)";
    }
}
