package org.jalrenor.access.server.exception;

/**
 * A login attempt (e.g. a multi-factor code check) failed.
 */
public class LoginFailedException extends AccessException {
    public LoginFailedException(String message) {
        super(message);
    }

    public LoginFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
