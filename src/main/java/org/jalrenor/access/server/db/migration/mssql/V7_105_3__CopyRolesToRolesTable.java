/*
 * SQL Server-package subclass adding no code; its behavior comes wholly from
 * AbstractV7_105_3__CopyRolesToRolesTable.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_105_3__CopyRolesToRolesTable;

public class V7_105_3__CopyRolesToRolesTable extends AbstractV7_105_3__CopyRolesToRolesTable {}
