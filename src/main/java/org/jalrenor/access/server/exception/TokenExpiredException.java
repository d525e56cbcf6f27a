package org.jalrenor.access.server.exception;

/**
 * The token (e.g. a refresh token) has expired.
 */
public class TokenExpiredException extends AccessException {
    public TokenExpiredException(String message) {
        super(message);
    }
}
