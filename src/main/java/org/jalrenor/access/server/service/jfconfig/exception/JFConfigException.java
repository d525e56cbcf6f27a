/*
 * Unchecked exception, so throwing methods need not declare it; the two-argument constructor keeps
 * the underlying cause for chaining.
 */
package org.jalrenor.access.server.service.jfconfig.exception;

public class JFConfigException extends RuntimeException {

    public JFConfigException(String message, Throwable e) {
        super(message, e);
    }

    public JFConfigException(String message) {
        super(message);
    }
}
