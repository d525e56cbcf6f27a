// Stand-in for the Atlassian Crowd client library: error type named in the client interface's signatures.
package com.atlassian.crowd.exception;

public class WebhookNotFoundException extends CrowdException {
    public WebhookNotFoundException(String message) {
        super(message);
    }
}
