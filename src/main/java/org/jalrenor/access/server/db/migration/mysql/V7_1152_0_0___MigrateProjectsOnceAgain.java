package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1152_0_0__MigrateProjectsOnceAgain;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1152_0_0___MigrateProjectsOnceAgain extends AbstractV7_1152_0_0__MigrateProjectsOnceAgain {
}
