package org.jalrenor.access.server.exception;

/**
 * The requested user does not exist.
 */
public class UserNotFoundException extends NotFoundException {
    public UserNotFoundException(String message) {
        super(message);
    }
}
