package org.jalrenor.access.server.exception;

/**
 * Export or import of the server's data failed.
 */
public class BackupException extends AccessException {
    public BackupException(String message) {
        super(message);
    }

    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
