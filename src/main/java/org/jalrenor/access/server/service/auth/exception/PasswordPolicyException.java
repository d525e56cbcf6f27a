package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.authentication.AccountStatusException;

/**
 * The password does not satisfy the password policy. An account status exception, so it ends the provider chain.
 */
public class PasswordPolicyException extends AccountStatusException {
    public PasswordPolicyException(String message) {
        super(message);
    }
}
