// Stand-in for the Atlassian Crowd client library: error type named in the client interface's signatures.
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends CrowdException {
    public GroupNotFoundException(String message) {
        super(message);
    }
}
