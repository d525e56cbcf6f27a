package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1151_0_0__AddMlPredefinedRoles;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1151_0_0__AddMlPredefinedRoles extends AbstractV7_1151_0_0__AddMlPredefinedRoles {
}
