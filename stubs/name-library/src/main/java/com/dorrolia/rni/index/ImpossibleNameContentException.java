// Stand-in for the outside name-matching library's exception for a name that cannot be completed.
package com.dorrolia.rni.index;

public class ImpossibleNameContentException extends Exception {
    public ImpossibleNameContentException(String message) {
        super(message);
    }
}
