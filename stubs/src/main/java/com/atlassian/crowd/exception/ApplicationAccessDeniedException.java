// Stand-in for the Atlassian Crowd client library: the user may not use this application.
package com.atlassian.crowd.exception;

public class ApplicationAccessDeniedException extends CrowdException {
    public ApplicationAccessDeniedException(String message) {
        super(message);
    }
}
