package org.jalrenor.access.server.service.token;

import org.jalrenor.access.server.exception.BadRequestException;

/**
 * The token request names a grant type that is not supported.
 */
public class UnsupportedGrantTypeException extends BadRequestException {
    public UnsupportedGrantTypeException(String message) {
        super(message);
    }
}
