package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_105_3__CopyRolesToRolesTable;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_105_3__CopyRolesToRolesTable extends AbstractV7_105_3__CopyRolesToRolesTable {
}
