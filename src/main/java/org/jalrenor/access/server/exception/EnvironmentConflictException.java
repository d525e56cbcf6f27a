package org.jalrenor.access.server.exception;

/**
 * An environment cannot be changed because it clashes with, or is used by, another entity.
 */
public class EnvironmentConflictException extends AccessException {
    public EnvironmentConflictException(String message) {
        super(message);
    }
}
