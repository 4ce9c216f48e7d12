// Stand-in for the outside name-matching library's exception of this name.
package com.dorrolia.rosette;

public class RosetteExpiredLicenseException extends RosetteRuntimeException {
    public RosetteExpiredLicenseException(String message) {
        super(message);
    }
}
