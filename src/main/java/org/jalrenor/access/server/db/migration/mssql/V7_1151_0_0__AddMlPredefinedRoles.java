/*
 * SQL Server-package migration with an empty body, inheriting every step from
 * AbstractV7_1151_0_0__AddMlPredefinedRoles.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1151_0_0__AddMlPredefinedRoles;

public class V7_1151_0_0__AddMlPredefinedRoles extends AbstractV7_1151_0_0__AddMlPredefinedRoles {}
