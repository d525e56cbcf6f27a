// Stand-in for the Atlassian Crowd client library: a Crowd user.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.model.DirectoryEntity;

public interface User extends DirectoryEntity {
    String getEmailAddress();
}
