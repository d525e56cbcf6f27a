package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * Anonymous access is refused. Not an account status exception: the next providers still get the
 * authentication.
 */
public class AnonymousAuthException extends AuthenticationException {
    public AnonymousAuthException(String message) {
        super(message);
    }
}
