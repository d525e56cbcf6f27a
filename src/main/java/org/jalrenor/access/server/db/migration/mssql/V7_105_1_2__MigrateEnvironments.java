/*
 * SQL Server-package subclass with an empty body, inheriting every step from
 * AbstractV7_105_1_2__MigrateEnvironments.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_105_1_2__MigrateEnvironments;

public class V7_105_1_2__MigrateEnvironments extends AbstractV7_105_1_2__MigrateEnvironments {}
