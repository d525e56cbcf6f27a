/*
 * SQL Server-package subclass that overrides nothing and runs
 * AbstractV7_1130_0_1__MigrateProjectGroups as defined.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1130_0_1__MigrateProjectGroups;

public class V7_1130_0_1__MigrateProjectGroups extends AbstractV7_1130_0_1__MigrateProjectGroups {}
