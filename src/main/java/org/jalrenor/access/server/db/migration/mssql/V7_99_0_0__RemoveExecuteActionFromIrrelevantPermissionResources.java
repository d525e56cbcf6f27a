package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources;

/**
 * SQL Server variant with no overrides; the base class does all the work.
 */
public class V7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources extends AbstractV7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources {
}
