// Stand-in for the outside name-matching library's exception for a bad parameter.
package com.dorrolia.names.parameters.internal;

public class ParameterException extends Exception {
    public ParameterException(String message) {
        super(message);
    }
}
