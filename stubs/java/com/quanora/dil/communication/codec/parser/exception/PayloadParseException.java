// Stand-in for the maker's payload parse exception (not available here).
package com.quanora.dil.communication.codec.parser.exception;

public class PayloadParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public PayloadParseException(String message) {
        super(message);
    }
}
