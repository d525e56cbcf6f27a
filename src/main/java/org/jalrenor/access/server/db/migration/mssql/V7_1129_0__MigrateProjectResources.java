/*
 * SQL Server-package subclass with an empty body, inheriting every step from
 * AbstractV7_1129_0__MigrateProjectResources.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1129_0__MigrateProjectResources;

public class V7_1129_0__MigrateProjectResources extends AbstractV7_1129_0__MigrateProjectResources {}
