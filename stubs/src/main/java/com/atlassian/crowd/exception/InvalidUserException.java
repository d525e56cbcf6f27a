// Stand-in for the Atlassian Crowd client library: error type named in the client interface's signatures.
package com.atlassian.crowd.exception;

public class InvalidUserException extends CrowdException {
    public InvalidUserException(String message) {
        super(message);
    }
}
