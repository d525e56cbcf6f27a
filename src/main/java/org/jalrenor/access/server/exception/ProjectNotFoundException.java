package org.jalrenor.access.server.exception;

/**
 * The requested project does not exist.
 */
public class ProjectNotFoundException extends NotFoundException {
    public ProjectNotFoundException(String message) {
        super(message);
    }
}
