// Stand-in for the Atlassian Crowd client library: a user with attributes, named only in the client
// interface's signatures.
package com.atlassian.crowd.model.user;

public interface UserWithAttributes extends User {
}
