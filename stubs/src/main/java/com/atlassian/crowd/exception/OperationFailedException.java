// Stand-in for the Atlassian Crowd client library: the call to the Crowd server failed.
package com.atlassian.crowd.exception;

public class OperationFailedException extends CrowdException {
    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
