package org.jalrenor.access.server.exception;

/**
 * The requested permission does not exist.
 */
public class PermissionNotFoundException extends NotFoundException {
    public PermissionNotFoundException(String message) {
        super(message);
    }
}
