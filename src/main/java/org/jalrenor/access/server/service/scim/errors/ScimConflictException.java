package org.jalrenor.access.server.service.scim.errors;

/**
 * The user or group already exists.
 */
public class ScimConflictException extends ScimException {
    public ScimConflictException(String detail) {
        super(409, detail);
    }
}
