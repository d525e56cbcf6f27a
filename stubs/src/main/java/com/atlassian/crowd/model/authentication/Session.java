// Stand-in for the Atlassian Crowd client library: an SSO session, named only in the client
// interface's signatures.
package com.atlassian.crowd.model.authentication;

public interface Session {
}
