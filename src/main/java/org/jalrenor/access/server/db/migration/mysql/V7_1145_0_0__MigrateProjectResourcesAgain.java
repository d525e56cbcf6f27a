package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1145_0_0__MigrateProjectResourcesAgain;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1145_0_0__MigrateProjectResourcesAgain extends AbstractV7_1145_0_0__MigrateProjectResourcesAgain {
}
