package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_107_0__CopyUsersAndGroupsToNewProjectsTables;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_107_0__CopyUsersAndGroupsToNewProjectsTables extends AbstractV7_107_0__CopyUsersAndGroupsToNewProjectsTables {
}
