// Stand-in for the platform's entitlement-connector client: the client could not be set up.
package org.jalrenor.jfconnect.client.exception;

public class JFConnectClientException extends RuntimeException {
    public JFConnectClientException(String message) {
        super(message);
    }
}
