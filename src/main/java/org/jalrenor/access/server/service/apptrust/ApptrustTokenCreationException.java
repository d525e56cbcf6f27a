/*
 * Unchecked exception carrying a message and cause, thrown when ApptrustTokenProvider cannot
 * create a token.
 */
package org.jalrenor.access.server.service.apptrust;

public class ApptrustTokenCreationException extends RuntimeException {
    public ApptrustTokenCreationException(String message, Throwable t) {
        super(message, t);
    }
}
