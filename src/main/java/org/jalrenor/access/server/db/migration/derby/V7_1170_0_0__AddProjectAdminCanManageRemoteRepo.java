/*
 * Derby-package subclass that overrides nothing, so its behavior is that of
 * AbstractV7_1170_0_0__AddApplicationVersionReleaseAction.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1170_0_0__AddApplicationVersionReleaseAction;

public class V7_1170_0_0__AddProjectAdminCanManageRemoteRepo extends AbstractV7_1170_0_0__AddApplicationVersionReleaseAction {}
