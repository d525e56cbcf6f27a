/*
 * An AuthenticationException for failed AWS assumed-role logins, with or without a cause.
 */
package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * An AWS assumed-role login failed.
 */
public class AwsInternalAuthenticationException extends AuthenticationException {
    public AwsInternalAuthenticationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for logs and stack traces.
     */
    public AwsInternalAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
