package org.jalrenor.access.server.model;

import org.jalrenor.access.model.Realm;

/**
 * A user's membership in a group: the group name and the realm the membership comes from.
 */
public interface UserGroup {
    String getName();

    Realm getRealm();
}
