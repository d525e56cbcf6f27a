// Stand-in for the telemetry (JFMelt) client: an event could not be emitted.
package com.jalrenor.jfmelt.client;

public class JFMeltException extends Exception {
    public JFMeltException(String message) {
        super(message);
    }

    public JFMeltException(String message, Throwable cause) {
        super(message, cause);
    }
}
