package org.jalrenor.access.server.exception;

/**
 * The tenant registry is not ready yet.
 */
public class TenantRegistryNotReadyException extends AccessException {
    public TenantRegistryNotReadyException(String message, Throwable cause) {
        super(message, cause);
    }
}
