package org.jalrenor.access.key.master.exception;

/**
 * The master key status could not be read or written.
 */
public class MasterKeyStorageException extends RuntimeException {

    public MasterKeyStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public MasterKeyStorageException(Throwable cause) {
        super(cause);
    }
}
