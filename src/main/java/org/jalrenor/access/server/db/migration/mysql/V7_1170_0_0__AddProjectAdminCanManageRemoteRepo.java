package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1170_0_0__AddApplicationVersionReleaseAction;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1170_0_0__AddProjectAdminCanManageRemoteRepo extends AbstractV7_1170_0_0__AddApplicationVersionReleaseAction {
}
