package org.jalrenor.access.server.exception;

/**
 * A permission could not be converted between the legacy and the v2 model.
 */
public class PermissionConversionException extends AccessException {
    public PermissionConversionException(String message) {
        super(message);
    }

    public PermissionConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
