package org.jalrenor.access.server.exception;

/**
 * The SaaS registry is not available or its client info is incomplete.
 */
public class SaasRegistryException extends AccessException {
    public SaasRegistryException(String message) {
        super(message);
    }
}
