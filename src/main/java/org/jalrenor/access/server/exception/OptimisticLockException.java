package org.jalrenor.access.server.exception;

/**
 * An update lost a race: the stored entity was modified since it was read.
 */
public class OptimisticLockException extends AccessException {
    public OptimisticLockException(String message) {
        super(message);
    }
}
