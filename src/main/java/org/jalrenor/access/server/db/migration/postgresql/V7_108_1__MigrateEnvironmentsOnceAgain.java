package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_108_1__MigrateEnvironmentsOnceAgain;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_108_1__MigrateEnvironmentsOnceAgain extends AbstractV7_108_1__MigrateEnvironmentsOnceAgain {
}
