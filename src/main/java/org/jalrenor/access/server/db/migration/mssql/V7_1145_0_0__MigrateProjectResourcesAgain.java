/*
 * SQL Server-package subclass that runs AbstractV7_1145_0_0__MigrateProjectResourcesAgain
 * unchanged, overriding no method.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1145_0_0__MigrateProjectResourcesAgain;

public class V7_1145_0_0__MigrateProjectResourcesAgain extends AbstractV7_1145_0_0__MigrateProjectResourcesAgain {}
