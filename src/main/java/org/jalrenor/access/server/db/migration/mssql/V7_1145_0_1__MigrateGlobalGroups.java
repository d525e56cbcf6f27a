/*
 * SQL Server-package migration adding nothing; every step comes from
 * AbstractV7_1145_0_1__MigrateGlobalGroups.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1145_0_1__MigrateGlobalGroups;

public class V7_1145_0_1__MigrateGlobalGroups extends AbstractV7_1145_0_1__MigrateGlobalGroups {}
