package org.jalrenor.access.server.exception;

import java.time.Instant;

import org.springframework.security.authentication.LockedException;

/**
 * The user is temporarily blocked by the login-delay policy after failed logins. A Spring Security
 * account-status failure, so the provider chain stops.
 */
public class UserTempLockedException extends LockedException {
    private UserTempLockedException(String message) {
        super(message);
    }

    /**
     * @param nextLogin epoch millis from which the next login is allowed
     */
    public static UserTempLockedException userLocked(String user, long nextLogin) {
        return new UserTempLockedException("User `" + user + "` is temporarily locked until " + Instant.ofEpochMilli(nextLogin));
    }
}
