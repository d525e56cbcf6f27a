package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_107_0__CopyUsersAndGroupsToNewProjectsTables;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_107_0__CopyUsersAndGroupsToNewProjectsTables extends AbstractV7_107_0__CopyUsersAndGroupsToNewProjectsTables {
}
