package org.jalrenor.access.server.exception;

import org.springframework.security.authentication.CredentialsExpiredException;

/**
 * The user's password has expired. A credentials-expired failure, so the failed login is not counted toward locking.
 */
public class PasswordExpiredException extends CredentialsExpiredException {
    public PasswordExpiredException(String message) {
        super(message);
    }
}
