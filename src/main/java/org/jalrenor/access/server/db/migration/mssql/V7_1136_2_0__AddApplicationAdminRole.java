/*
 * SQL Server-package subclass adding no code, so its steps are those of
 * AbstractV7_1136_2_0__AddApplicationAdminRole.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1136_2_0__AddApplicationAdminRole;

public class V7_1136_2_0__AddApplicationAdminRole extends AbstractV7_1136_2_0__AddApplicationAdminRole {}
