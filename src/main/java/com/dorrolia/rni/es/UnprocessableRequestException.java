package com.dorrolia.rni.es;

/**
 * A well-formed request whose content is invalid, answered with 422.
 */
public class UnprocessableRequestException extends RuntimeException {
    public UnprocessableRequestException(String message) {
        super(message);
    }

    public UnprocessableRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
