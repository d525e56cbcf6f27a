package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1152_0_0__MigrateProjectsOnceAgain;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1152_0_0___MigrateProjectsOnceAgain extends AbstractV7_1152_0_0__MigrateProjectsOnceAgain {
}
