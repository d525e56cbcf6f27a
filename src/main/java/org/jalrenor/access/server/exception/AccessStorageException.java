package org.jalrenor.access.server.exception;

/**
 * A storage (database) operation failed. Unchecked: SQLRuntimeException extends it and is thrown freely.
 */
public class AccessStorageException extends AccessException {
    public AccessStorageException(String message) {
        super(message);
    }

    public AccessStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
