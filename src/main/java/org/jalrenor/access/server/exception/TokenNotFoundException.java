package org.jalrenor.access.server.exception;

/**
 * The requested token does not exist.
 */
public class TokenNotFoundException extends NotFoundException {
    public TokenNotFoundException(String message) {
        super(message);
    }
}
