package org.jalrenor.access.server.exception;

import org.springframework.security.authentication.LockedException;

/**
 * The user is locked after too many failed logins. A Spring Security account-status failure, so the provider chain stops.
 */
public class UserLockedException extends LockedException {
    public UserLockedException(String message) {
        super(message);
    }
}
