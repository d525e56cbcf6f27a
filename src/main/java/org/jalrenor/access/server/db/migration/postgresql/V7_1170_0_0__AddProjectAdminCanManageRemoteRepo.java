package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1170_0_0__AddApplicationVersionReleaseAction;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1170_0_0__AddProjectAdminCanManageRemoteRepo extends AbstractV7_1170_0_0__AddApplicationVersionReleaseAction {
}
