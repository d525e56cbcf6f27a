package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1145_0_2__MigrateGlobalUsers;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1145_0_2__MigrateGlobalUsers extends AbstractV7_1145_0_2__MigrateGlobalUsers {
}
