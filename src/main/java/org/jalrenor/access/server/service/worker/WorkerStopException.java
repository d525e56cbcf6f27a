package org.jalrenor.access.server.service.worker;

/**
 * Thrown when the workers run before an action ask to stop it (or could not be run), which aborts
 * the action.
 */
public class WorkerStopException extends RuntimeException {

    public WorkerStopException(String message) {
        super(message);
    }

    public WorkerStopException(String message, Throwable cause) {
        super(message, cause);
    }
}
