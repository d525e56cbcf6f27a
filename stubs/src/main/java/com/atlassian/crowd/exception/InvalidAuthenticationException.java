// Stand-in for the Atlassian Crowd client library: wrong user or application credentials.
package com.atlassian.crowd.exception;

public class InvalidAuthenticationException extends CrowdException {
    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
