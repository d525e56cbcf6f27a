/*
 * Places AbstractV7_107_0__CopyUsersAndGroupsToNewProjectsTables in the derby package without
 * adding or overriding members.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_107_0__CopyUsersAndGroupsToNewProjectsTables;

public class V7_107_0__CopyUsersAndGroupsToNewProjectsTables extends AbstractV7_107_0__CopyUsersAndGroupsToNewProjectsTables {

}
