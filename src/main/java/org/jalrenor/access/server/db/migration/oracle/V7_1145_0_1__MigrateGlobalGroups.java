package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1145_0_1__MigrateGlobalGroups;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_1145_0_1__MigrateGlobalGroups extends AbstractV7_1145_0_1__MigrateGlobalGroups {
}
