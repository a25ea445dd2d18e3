// Stand-in for the maker's frame parse exception (not available here).
package com.quanora.dil.communication.codec.parser.exception;

public class HoboTalkMessageParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HoboTalkMessageParseException(String message) {
        super(message);
    }

    public HoboTalkMessageParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
