package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1130_0_1__MigrateProjectGroups;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_1130_0_1__MigrateProjectGroups extends AbstractV7_1130_0_1__MigrateProjectGroups {
}
