// Stand-in for the platform's metrics library: a back-office metric could not be written.
package org.jalrenor.metrics.backoffice.exception;

public class BackofficeMetricsException extends Exception {
    public BackofficeMetricsException(String message, Throwable cause) {
        super(message, cause);
    }
}
