/*
 * Unchecked exception carrying a message and the exception that caused it.
 */
package org.jalrenor.access.server.security.authentication;

public class TestConnectionException extends RuntimeException {

    public TestConnectionException(String message, Exception cause) {
        super(message, cause);
    }
}
