/*
 * Derby-package subclass marked deprecated but not for removal; it adds nothing and inherits all
 * behavior from its abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1153_3_0__MigrateProjectResourcesAgain;

@Deprecated(since = "7.1171", forRemoval = false)
public class V7_1153_3_0__MigrateProjectResourcesAgain extends AbstractV7_1153_3_0__MigrateProjectResourcesAgain {}
