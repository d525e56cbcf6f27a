package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_108_3__MigrateProjectEnvironments;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_108_3__MigrateProjectEnvironments extends AbstractV7_108_3__MigrateProjectEnvironments {
}
