package org.jalrenor.access.server.exception;

/**
 * The logged-in principal is not allowed to perform the operation.
 */
public class ForbiddenException extends AccessException {
    public ForbiddenException(String message) {
        super(message);
    }
}
