package org.jalrenor.access.server.exception;

/**
 * The requested role does not exist.
 */
public class RoleNotFoundException extends NotFoundException {
    public RoleNotFoundException(String message) {
        super(message);
    }
}
