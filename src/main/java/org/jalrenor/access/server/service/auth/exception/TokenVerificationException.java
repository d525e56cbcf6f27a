/*
 * Extends BadCredentialsException, so handlers of bad credentials also catch a failed token
 * verification.
 */
package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.authentication.BadCredentialsException;

/**
 * An access token failed verification.
 */
public class TokenVerificationException extends BadCredentialsException {
    public TokenVerificationException(String message) {
        super(message);
    }
}
