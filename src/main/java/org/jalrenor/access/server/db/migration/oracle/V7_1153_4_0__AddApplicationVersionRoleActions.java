package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_4_0__AddApplicationVersionRoleActions;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_1153_4_0__AddApplicationVersionRoleActions extends AbstractV7_1153_4_0__AddApplicationVersionRoleActions {
}
