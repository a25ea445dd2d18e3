// Stand-in for the maker's result codes of the classic open (not available here).
package com.quanora.dil.communication.command.result;

public enum OpenSystemCommandResult {
    SUCCESS(0),
    SESSION_BUSY(1),
    FAILURE(2);

    private final byte code;

    OpenSystemCommandResult(int code) {
        this.code = (byte) code;
    }

    /** @return the result with that code, or null for an unknown code */
    public static OpenSystemCommandResult findCode(byte code) {
        for (OpenSystemCommandResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return null;
    }
}
