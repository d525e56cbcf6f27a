package org.jalrenor.access.server.exception;

/**
 * A project cannot be created or changed because it clashes with an existing one.
 */
public class ProjectConflictException extends AccessException {
    public ProjectConflictException(String message) {
        super(message);
    }

    public ProjectConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
