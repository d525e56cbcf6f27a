package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.authentication.AccountStatusException;

/**
 * The user was invited and has not completed the registration. An account status exception, so it ends the provider chain.
 */
public class InvitedException extends AccountStatusException {
    public InvitedException(String message) {
        super(message);
    }
}
