/*
 * Unchecked exception for a worker event whose classpath resource is missing or cannot be read or
 * parsed, optionally keeping the cause.
 */
package org.jalrenor.access.server.service.worker;

public class InvalidWorkerEventDefinition extends RuntimeException {
    public InvalidWorkerEventDefinition(String message) {
        super(message);
    }

    public InvalidWorkerEventDefinition(String message, Throwable cause) {
        super(message, cause);
    }
}
