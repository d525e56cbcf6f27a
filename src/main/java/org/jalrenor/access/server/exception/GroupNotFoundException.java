package org.jalrenor.access.server.exception;

/**
 * The requested group does not exist.
 */
public class GroupNotFoundException extends NotFoundException {
    public GroupNotFoundException(String message) {
        super(message);
    }
}
