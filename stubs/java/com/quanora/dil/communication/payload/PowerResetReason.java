// Stand-in for the maker's power reset reasons (not available here).
package com.quanora.dil.communication.payload;

public class PowerResetReason {

    public enum Reason {
        NO_RESET_OCCURRED,
        ARM_POWER_UP,
        WATCHDOG,
        SOFTWARE,
        USER,
        BROWN_OUT,
        LOCKUP
    }
}
