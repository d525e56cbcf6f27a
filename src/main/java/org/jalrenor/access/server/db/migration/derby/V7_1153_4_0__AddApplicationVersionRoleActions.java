/*
 * Derby-package migration with an empty body that runs
 * AbstractV7_1153_4_0__AddApplicationVersionRoleActions exactly as defined there.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_4_0__AddApplicationVersionRoleActions;

public class V7_1153_4_0__AddApplicationVersionRoleActions extends AbstractV7_1153_4_0__AddApplicationVersionRoleActions {}
