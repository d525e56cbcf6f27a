package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.authentication.AccountStatusException;

/**
 * The user may not use the UI. An account status exception, so it ends the provider chain.
 */
public class UiBlockedException extends AccountStatusException {
    public UiBlockedException(String message) {
        super(message);
    }
}
