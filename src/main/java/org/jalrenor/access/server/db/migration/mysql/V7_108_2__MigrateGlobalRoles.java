package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_108_2__MigrateGlobalRoles;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_108_2__MigrateGlobalRoles extends AbstractV7_108_2__MigrateGlobalRoles {
}
