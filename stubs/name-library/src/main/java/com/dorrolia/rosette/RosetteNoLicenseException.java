// Stand-in for the outside name-matching library's exception of this name.
package com.dorrolia.rosette;

public class RosetteNoLicenseException extends RosetteRuntimeException {
    public RosetteNoLicenseException(String message) {
        super(message);
    }
}
