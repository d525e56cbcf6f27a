package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_1170_0_0__AddApplicationVersionReleaseAction;

/**
 * SQL Server variant with no overrides; the base class does all the work.
 */
public class V7_1170_0_0__AddProjectAdminCanManageRemoteRepo extends AbstractV7_1170_0_0__AddApplicationVersionReleaseAction {
}
