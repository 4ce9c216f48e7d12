// Stand-in for the outside name-matching library's exception for a pair of names that cannot be matched.
package com.dorrolia.rni.match;

public class NameMatchingException extends Exception {
    public NameMatchingException(String message, Throwable cause) {
        super(message, cause);
    }
}
