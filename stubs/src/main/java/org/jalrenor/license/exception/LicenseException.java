// Stand-in for the platform's licence library: a licence key that cannot be read, is not signed by
// the licence key holder, or is not valid now.
package org.jalrenor.license.exception;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
