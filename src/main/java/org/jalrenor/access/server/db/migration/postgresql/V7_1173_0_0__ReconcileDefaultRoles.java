package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1173_0_0__ReconcileDefaultRoles;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1173_0_0__ReconcileDefaultRoles extends AbstractV7_1173_0_0__ReconcileDefaultRoles {
}
