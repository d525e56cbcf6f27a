/*
 * SQL Server-package migration with an empty body, taking all behavior from
 * AbstractV7_1130_0_2__MigrateProjectUsers.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1130_0_2__MigrateProjectUsers;

public class V7_1130_0_2__MigrateProjectUsers extends AbstractV7_1130_0_2__MigrateProjectUsers {}
