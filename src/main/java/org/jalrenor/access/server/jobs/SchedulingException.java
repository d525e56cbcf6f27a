package org.jalrenor.access.server.jobs;

/**
 * A job could not be scheduled, rescheduled or removed.
 */
public class SchedulingException extends RuntimeException {

    public SchedulingException(String message) {
        super(message);
    }

    public SchedulingException(String message, Throwable cause) {
        super(message, cause);
    }
}
