package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * An AWS request could not be authenticated (for example a missing or malformed signature header).
 */
public class AwsServiceException extends AuthenticationException {
    public AwsServiceException(String message) {
        super(message);
    }
}
