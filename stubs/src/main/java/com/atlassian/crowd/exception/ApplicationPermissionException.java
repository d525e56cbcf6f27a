// Stand-in for the Atlassian Crowd client library: the application may not perform the call (HTTP 403).
package com.atlassian.crowd.exception;

public class ApplicationPermissionException extends Exception {
    public ApplicationPermissionException(String message) {
        super(message);
    }
}
