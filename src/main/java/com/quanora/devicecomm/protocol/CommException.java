/*
 * Unchecked exception for device communication failures that carries a Reason. ReplyFuture throws
 * it with TIMEOUT when a reply wait expires, and the no-argument form uses UNSPECIFIED.
 */
package com.quanora.devicecomm.protocol;

public class CommException extends RuntimeException {

    // Reason codes
    public static enum Reason {
        TIMEOUT,
        UNSPECIFIED
    }

    private Reason reason;

    public CommException() {
        this(Reason.UNSPECIFIED);
    }

    public CommException(Reason reason) {
        this.reason = reason;
    }

    public CommException(Reason reason, String description) {
        super(description);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

}
