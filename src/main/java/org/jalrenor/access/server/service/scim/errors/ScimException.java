package org.jalrenor.access.server.service.scim.errors;

import lombok.Getter;

/**
 * A SCIM request failed; the status is the HTTP status of the SCIM error response.
 */
@Getter
public abstract class ScimException extends RuntimeException {
    private final int status;

    protected ScimException(int status, String detail) {
        super(detail);
        this.status = status;
    }

    protected ScimException(int status, String detail, Throwable cause) {
        super(detail, cause);
        this.status = status;
    }
}
