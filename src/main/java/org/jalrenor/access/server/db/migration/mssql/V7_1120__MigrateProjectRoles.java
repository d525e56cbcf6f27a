/*
 * SQL Server-package migration with an empty body that inherits all work from
 * AbstractV7_112_0__MigrateProjectRoles.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_112_0__MigrateProjectRoles;

public class V7_1120__MigrateProjectRoles extends AbstractV7_112_0__MigrateProjectRoles {}
