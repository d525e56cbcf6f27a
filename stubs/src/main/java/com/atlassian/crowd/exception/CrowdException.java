// Stand-in for the Atlassian Crowd client library: base of the checked Crowd errors.
package com.atlassian.crowd.exception;

public class CrowdException extends Exception {
    public CrowdException(String message) {
        super(message);
    }

    public CrowdException(String message, Throwable cause) {
        super(message, cause);
    }
}
