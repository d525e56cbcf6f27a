package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_112_0__MigrateProjectRoles;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1120__MigrateProjectRoles extends AbstractV7_112_0__MigrateProjectRoles {
}
