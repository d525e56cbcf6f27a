/*
 * Empty SQL Server subclass; it reuses AbstractV7_78_0_0__AddPermissionActionIndexes with no
 * method overridden.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_78_0_0__AddPermissionActionIndexes;

public class V7_78_0_0__AddPermissionActionIndexes extends AbstractV7_78_0_0__AddPermissionActionIndexes {
}
