package org.jalrenor.access.server.exception;

import org.springframework.security.authentication.AccountStatusException;

/**
 * The user was invited and has not completed registration. An account-status failure, so the provider chain stops.
 */
public class UserInvitedException extends AccountStatusException {
    public UserInvitedException(String message) {
        super(message);
    }
}
