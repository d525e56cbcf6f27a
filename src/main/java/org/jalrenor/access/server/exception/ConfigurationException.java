package org.jalrenor.access.server.exception;

/**
 * A configuration could not be loaded or is invalid.
 */
public class ConfigurationException extends AccessException {
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
