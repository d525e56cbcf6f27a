package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_112_0__MigrateProjectRoles;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_1120__MigrateProjectRoles extends AbstractV7_112_0__MigrateProjectRoles {
}
