/*
 * SQL Server-package subclass with an empty body, running
 * AbstractV7_108_1__MigrateEnvironmentsOnceAgain exactly as written.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_108_1__MigrateEnvironmentsOnceAgain;

public class V7_108_1__MigrateEnvironmentsOnceAgain extends AbstractV7_108_1__MigrateEnvironmentsOnceAgain {}
