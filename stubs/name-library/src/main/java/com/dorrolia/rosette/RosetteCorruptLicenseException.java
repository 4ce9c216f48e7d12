// Stand-in for the outside name-matching library's exception of this name.
package com.dorrolia.rosette;

public class RosetteCorruptLicenseException extends RosetteRuntimeException {
    public RosetteCorruptLicenseException(String message) {
        super(message);
    }
}
