package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1122_0_0__MigrateProjectRolesOnceAgain;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1122_0_0__MigrateProjectRolesOnceAgain extends AbstractV7_1122_0_0__MigrateProjectRolesOnceAgain {
}
