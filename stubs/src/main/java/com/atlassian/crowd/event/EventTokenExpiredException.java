// Stand-in for the Atlassian Crowd client library: error type named in the client interface's signatures.
package com.atlassian.crowd.event;

import com.atlassian.crowd.exception.CrowdException;

public class EventTokenExpiredException extends CrowdException {
    public EventTokenExpiredException(String message) {
        super(message);
    }
}
