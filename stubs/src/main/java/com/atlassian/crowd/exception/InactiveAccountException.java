// Stand-in for the Atlassian Crowd client library: the user account is inactive.
package com.atlassian.crowd.exception;

public class InactiveAccountException extends CrowdException {
    public InactiveAccountException(String message) {
        super(message);
    }
}
