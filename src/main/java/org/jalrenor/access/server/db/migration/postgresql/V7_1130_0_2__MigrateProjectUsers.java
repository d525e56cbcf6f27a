package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1130_0_2__MigrateProjectUsers;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1130_0_2__MigrateProjectUsers extends AbstractV7_1130_0_2__MigrateProjectUsers {
}
