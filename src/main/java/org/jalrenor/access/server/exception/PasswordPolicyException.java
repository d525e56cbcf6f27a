package org.jalrenor.access.server.exception;

/**
 * A password does not fit the password policy.
 */
public class PasswordPolicyException extends AccessException {
    public PasswordPolicyException(String message) {
        super(message);
    }
}
