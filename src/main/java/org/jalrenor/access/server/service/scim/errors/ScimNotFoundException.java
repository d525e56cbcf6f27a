package org.jalrenor.access.server.service.scim.errors;

/**
 * The user or group does not exist.
 */
public class ScimNotFoundException extends ScimException {
    public ScimNotFoundException(String detail) {
        super(404, detail);
    }
}
