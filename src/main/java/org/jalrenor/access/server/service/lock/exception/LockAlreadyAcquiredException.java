package org.jalrenor.access.server.service.lock.exception;

/**
 * Exception that is thrown when trying to acquire a lock that has been already acquired.
 */
public class LockAlreadyAcquiredException extends RuntimeException {
    /**
     * The arguments are in the order (cause, message), the reverse of RuntimeException's
     * constructor.
     */
    public LockAlreadyAcquiredException(Throwable e, String message) {
        super(message, e);
    }
}
