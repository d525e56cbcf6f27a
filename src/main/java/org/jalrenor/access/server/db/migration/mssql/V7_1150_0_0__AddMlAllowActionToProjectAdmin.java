/*
 * SQL Server-package subclass that overrides nothing and runs
 * AbstractV7_1150_0_0__AddMlAllowActionToProjectAdmin as written.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1150_0_0__AddMlAllowActionToProjectAdmin;

public class V7_1150_0_0__AddMlAllowActionToProjectAdmin extends AbstractV7_1150_0_0__AddMlAllowActionToProjectAdmin {}
