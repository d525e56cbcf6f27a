package org.jalrenor.access.server.service.scim.errors;

/**
 * The caller may not do this (licence, entitlement or admin).
 */
public class ScimForbiddenException extends ScimException {
    public ScimForbiddenException(String detail) {
        super(403, detail);
    }
}
