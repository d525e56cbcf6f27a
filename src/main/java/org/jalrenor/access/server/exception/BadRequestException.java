/*
 * An AccessException for an invalid request; the second constructor also keeps the underlying
 * failure as its cause.
 */
package org.jalrenor.access.server.exception;

/**
 * The request is invalid.
 */
public class BadRequestException extends AccessException {
    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
