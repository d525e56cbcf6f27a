package org.jalrenor.access.server.exception;

/**
 * The requested feature is disabled.
 */
public class DisabledException extends AccessException {
    public DisabledException(String message) {
        super(message);
    }
}
