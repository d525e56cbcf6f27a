package org.jalrenor.access.token.exception;

/**
 * The value is neither a JWT access token nor a reference token.
 */
public class InvalidTokenTypeException extends IllegalArgumentException {
    public InvalidTokenTypeException(String message) {
        super(message);
    }
}
