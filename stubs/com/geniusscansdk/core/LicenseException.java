// Stand-in for the GeniusScan SDK (not served): its licence error.
package com.geniusscansdk.core;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
