// Stand-in for the outside name-matching library's base runtime exception.
package com.dorrolia.rosette;

public class RosetteRuntimeException extends RuntimeException {
    public RosetteRuntimeException(String message) {
        super(message);
    }

    public RosetteRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
