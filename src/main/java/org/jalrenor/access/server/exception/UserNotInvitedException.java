package org.jalrenor.access.server.exception;

/**
 * The user is not in the invited state.
 */
public class UserNotInvitedException extends AccessException {
    public UserNotInvitedException(String message) {
        super(message);
    }
}
