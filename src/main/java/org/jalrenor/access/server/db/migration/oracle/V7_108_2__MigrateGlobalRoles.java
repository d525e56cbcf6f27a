package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_108_2__MigrateGlobalRoles;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_108_2__MigrateGlobalRoles extends AbstractV7_108_2__MigrateGlobalRoles {
}
