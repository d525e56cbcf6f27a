// Stand-in for the Atlassian Crowd client library: a Crowd group.
package com.atlassian.crowd.model.group;

import com.atlassian.crowd.model.DirectoryEntity;

public interface Group extends DirectoryEntity {
    String getDescription();

    boolean isActive();
}
