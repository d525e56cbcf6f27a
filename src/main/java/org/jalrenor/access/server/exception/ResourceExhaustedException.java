package org.jalrenor.access.server.exception;

/**
 * A limit (number of projects, roles, environments, concurrent tests...) is reached.
 */
public class ResourceExhaustedException extends AccessException {
    public ResourceExhaustedException(String message) {
        super(message);
    }
}
