package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_35_0_1__ProjectMissingRoles;

/**
 * See details at {@link AbstractV7_35_0_1__ProjectMissingRoles}.
 */
public class V7_35_0_1__ProjectMissingRoles extends AbstractV7_35_0_1__ProjectMissingRoles {
}
