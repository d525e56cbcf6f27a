// Stand-in for the telemetry (JFMelt) client: the program could not mint a token for the client.
package com.jalrenor.jfmelt.client;

public class TokenProviderException extends Exception {
    public TokenProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
