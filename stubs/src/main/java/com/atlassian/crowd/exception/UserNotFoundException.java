// Stand-in for the Atlassian Crowd client library: no such user.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends CrowdException {
    public UserNotFoundException(String message) {
        super(message);
    }
}
