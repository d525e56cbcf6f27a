/*
 * SQL Server-package migration that inherits all behavior from
 * AbstractV7_108_2__MigrateGlobalRoles.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_108_2__MigrateGlobalRoles;

public class V7_108_2__MigrateGlobalRoles extends AbstractV7_108_2__MigrateGlobalRoles {}
