/*
 * SQL Server-package subclass overriding nothing, so every step comes from
 * AbstractV7_108_3__MigrateProjectEnvironments.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_108_3__MigrateProjectEnvironments;

public class V7_108_3__MigrateProjectEnvironments extends AbstractV7_108_3__MigrateProjectEnvironments {}
