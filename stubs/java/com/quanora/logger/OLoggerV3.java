// Stand-in for the maker's logger model (not available here): only its station state, whose numbers
// match CommandPb.StationState.
package com.quanora.logger;

public class OLoggerV3 {

    /** Logging state of the station; getValue() equals the CommandPb.StationState number. */
    public enum StationState {
        STOPPED(0), STARTED(1), DELAYED_START(2);

        private final int value;

        StationState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The state with the given number, or null if there is none. */
        public static StationState findValue(int value) {
            for (StationState s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            return null;
        }
    }
}
