package org.jalrenor.access.server.exception;

/**
 * The requested entity does not exist.
 */
public class NotFoundException extends AccessException {
    public NotFoundException(String message) {
        super(message);
    }
}
