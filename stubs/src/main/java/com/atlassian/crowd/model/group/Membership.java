// Stand-in for the Atlassian Crowd client library: a group membership, named only in the client
// interface's signatures.
package com.atlassian.crowd.model.group;

public interface Membership {
}
