/*
 * SQL Server-package migration that inherits its work unchanged from
 * AbstractV7_1152_0_0__MigrateProjectsOnceAgain, overriding nothing.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1152_0_0__MigrateProjectsOnceAgain;

public class V7_1152_0_0___MigrateProjectsOnceAgain extends AbstractV7_1152_0_0__MigrateProjectsOnceAgain {}
