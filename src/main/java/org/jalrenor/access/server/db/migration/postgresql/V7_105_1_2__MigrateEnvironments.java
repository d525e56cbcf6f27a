package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_105_1_2__MigrateEnvironments;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_105_1_2__MigrateEnvironments extends AbstractV7_105_1_2__MigrateEnvironments {
}
