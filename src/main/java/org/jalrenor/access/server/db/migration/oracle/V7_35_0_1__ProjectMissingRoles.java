package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_35_0_1__ProjectMissingRoles;

/**
 * Add support for project roles for existing projects.
 *
 */
public class V7_35_0_1__ProjectMissingRoles extends AbstractV7_35_0_1__ProjectMissingRoles {
}
