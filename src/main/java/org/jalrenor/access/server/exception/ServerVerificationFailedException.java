package org.jalrenor.access.server.exception;

/**
 * A remote server could not be verified.
 */
public class ServerVerificationFailedException extends AccessException {
    public ServerVerificationFailedException(String message) {
        super(message);
    }
}
