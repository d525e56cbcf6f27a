/*
 * SQL Server-package migration that runs AbstractV7_1122_0_0__MigrateProjectRolesOnceAgain
 * unchanged, overriding no method.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1122_0_0__MigrateProjectRolesOnceAgain;

public class V7_1122_0_0__MigrateProjectRolesOnceAgain extends AbstractV7_1122_0_0__MigrateProjectRolesOnceAgain {}
