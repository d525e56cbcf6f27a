/*
 * SQL Server-package subclass with an empty body, inheriting all behavior from
 * AbstractV7_1145_0_2__MigrateGlobalUsers.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1145_0_2__MigrateGlobalUsers;

public class V7_1145_0_2__MigrateGlobalUsers extends AbstractV7_1145_0_2__MigrateGlobalUsers {}
