package org.jalrenor.access.server.exception;

/**
 * Base of the server's own unchecked exceptions, so one catch block covers every failure the
 * services report.
 */
public class AccessException extends RuntimeException {
    public AccessException(String message) {
        super(message);
    }

    public AccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
