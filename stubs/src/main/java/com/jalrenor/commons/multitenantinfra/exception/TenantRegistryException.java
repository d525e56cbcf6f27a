// Stand-in for the platform's multi-tenancy library (com.jalrenor.commons.multitenantinfra), which is not published.
// The tenant registry could not be reached or does not know the tenant.
package com.jalrenor.commons.multitenantinfra.exception;

public class TenantRegistryException extends Exception {

    public TenantRegistryException(String message) {
        super(message);
    }

    public TenantRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
