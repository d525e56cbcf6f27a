/*
 * Reports an unexpected SCIM failure as HTTP status 500.
 */
package org.jalrenor.access.server.service.scim.errors;

/**
 * An unexpected failure.
 */
public class ScimGeneralException extends ScimException {
    public ScimGeneralException(String detail) {
        super(500, detail);
    }

    /**
     * Keeps the underlying exception as the cause, so its stack trace stays attached.
     */
    public ScimGeneralException(String detail, Throwable cause) {
        super(500, detail, cause);
    }
}
