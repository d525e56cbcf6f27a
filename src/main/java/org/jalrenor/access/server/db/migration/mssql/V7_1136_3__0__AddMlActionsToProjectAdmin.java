/*
 * SQL Server-package migration with an empty body that inherits all work from
 * AbstractV7_1136_3_0__AddMlActionsToProjectAdmin.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1136_3_0__AddMlActionsToProjectAdmin;

public class V7_1136_3__0__AddMlActionsToProjectAdmin extends AbstractV7_1136_3_0__AddMlActionsToProjectAdmin {}
