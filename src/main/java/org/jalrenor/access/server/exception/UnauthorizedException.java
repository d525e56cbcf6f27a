/*
 * An AccessException for missing or failed authentication; the two-argument constructor keeps the
 * underlying failure as the cause.
 */
package org.jalrenor.access.server.exception;

/**
 * Authentication is missing or failed.
 */
public class UnauthorizedException extends AccessException {
    public UnauthorizedException(String message) {
        super(message);
    }

    public UnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
