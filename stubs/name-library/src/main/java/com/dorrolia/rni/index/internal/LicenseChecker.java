// Stand-in for the outside name-matching library's licence check: it never finds a valid licence.
package com.dorrolia.rni.index.internal;

import com.dorrolia.rosette.RosetteNoLicenseException;

import java.util.Date;

public final class LicenseChecker {
    private static final String NO_LICENSE = "No valid license is installed for the name-matching library";

    private LicenseChecker() {
    }

    public static boolean isLimitedEdition() {
        throw new RosetteNoLicenseException(NO_LICENSE);
    }

    public static Date getExpirationDate() {
        throw new RosetteNoLicenseException(NO_LICENSE);
    }

    public static boolean isLicensePerpetual() {
        throw new RosetteNoLicenseException(NO_LICENSE);
    }
}
