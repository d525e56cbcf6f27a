package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1173_1_0__AddProjectAdminCanCreateDeleteRepo;

/**
 * SQL Server variant with no overrides; the base class does all the work.
 */
public class V7_1173_1_0__AddProjectAdminCanCreateDeleteRepo extends AbstractV7_1173_1_0__AddProjectAdminCanCreateDeleteRepo {
}
