package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.authentication.AccountStatusException;

/**
 * Basic authentication is refused because multi-factor authentication is enforced. An account status exception, so it ends the provider chain.
 */
public class MultiFactorEnabledException extends AccountStatusException {
    public MultiFactorEnabledException(String message) {
        super(message);
    }
}
