// Stand-in for the Atlassian Crowd client library: the user's password has expired.
package com.atlassian.crowd.exception;

public class ExpiredCredentialException extends CrowdException {
    public ExpiredCredentialException(String message) {
        super(message);
    }
}
