/*
 * SQL Server-package subclass adding no code; all behavior comes from
 * AbstractV7_1151_1_0__RemoveProjectAdminEnvActions.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1151_1_0__RemoveProjectAdminEnvActions;

public class V7_1151_1_0__RemoveProjectAdminEnvActions extends AbstractV7_1151_1_0__RemoveProjectAdminEnvActions {}
