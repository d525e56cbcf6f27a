/*
 * Reports an invalid SCIM request with HTTP status 400.
 */
package org.jalrenor.access.server.service.scim.errors;

/**
 * The request is invalid.
 */
public class ScimBadRequestException extends ScimException {
    public ScimBadRequestException(String detail) {
        super(400, detail);
    }
}
