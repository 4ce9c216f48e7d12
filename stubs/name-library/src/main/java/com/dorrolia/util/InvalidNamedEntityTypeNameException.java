// Stand-in for the outside name-matching library's exception for an unknown entity type name.
package com.dorrolia.util;

public class InvalidNamedEntityTypeNameException extends Exception {
    public InvalidNamedEntityTypeNameException(String name) {
        super("Unknown entity type: " + name);
    }
}
