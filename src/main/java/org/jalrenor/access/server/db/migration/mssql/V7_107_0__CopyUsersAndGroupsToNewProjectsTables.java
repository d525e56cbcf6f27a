/*
 * SQL Server-package migration adding nothing of its own;
 * AbstractV7_107_0__CopyUsersAndGroupsToNewProjectsTables supplies all of its behavior.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_107_0__CopyUsersAndGroupsToNewProjectsTables;

public class V7_107_0__CopyUsersAndGroupsToNewProjectsTables extends AbstractV7_107_0__CopyUsersAndGroupsToNewProjectsTables {}
