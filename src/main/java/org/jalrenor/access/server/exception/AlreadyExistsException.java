package org.jalrenor.access.server.exception;

/**
 * The entity to create already exists (conflict).
 */
public class AlreadyExistsException extends AccessException {
    public AlreadyExistsException(String message) {
        super(message);
    }

    public AlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
