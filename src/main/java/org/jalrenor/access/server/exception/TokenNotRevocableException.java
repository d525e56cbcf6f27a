package org.jalrenor.access.server.exception;

/**
 * The token cannot be revoked.
 */
public class TokenNotRevocableException extends AccessException {
    public TokenNotRevocableException(String message) {
        super(message);
    }
}
