// Stand-in for the outside name-matching library's exception of this name.
package com.dorrolia.rosette;

public class RosetteUnsupportedLanguageException extends RosetteRuntimeException {
    public RosetteUnsupportedLanguageException(String message) {
        super(message);
    }
}
