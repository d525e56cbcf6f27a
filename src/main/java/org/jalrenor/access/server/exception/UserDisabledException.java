package org.jalrenor.access.server.exception;

import org.springframework.security.authentication.DisabledException;

/**
 * The user is disabled. An account-status failure, so the provider chain stops.
 */
public class UserDisabledException extends DisabledException {
    public UserDisabledException(String message) {
        super(message);
    }
}
