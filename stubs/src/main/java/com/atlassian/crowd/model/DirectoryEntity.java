// Stand-in for the Atlassian Crowd client library: a named user or group.
package com.atlassian.crowd.model;

public interface DirectoryEntity {
    String getName();
}
