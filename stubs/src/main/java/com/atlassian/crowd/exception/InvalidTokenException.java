// Stand-in for the Atlassian Crowd client library: unknown or expired SSO token.
package com.atlassian.crowd.exception;

public class InvalidTokenException extends CrowdException {
    public InvalidTokenException(String message) {
        super(message);
    }
}
