package org.jalrenor.access.server.service.token;

import org.jalrenor.access.server.exception.BadRequestException;

/**
 * The token request is missing a value or has one that is not allowed.
 */
public class InvalidTokenRequestException extends BadRequestException {
    public InvalidTokenRequestException(String message) {
        super(message);
    }
}
