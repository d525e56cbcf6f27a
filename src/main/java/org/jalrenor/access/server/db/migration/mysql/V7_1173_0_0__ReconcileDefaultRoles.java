package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1173_0_0__ReconcileDefaultRoles;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1173_0_0__ReconcileDefaultRoles extends AbstractV7_1173_0_0__ReconcileDefaultRoles {
}
