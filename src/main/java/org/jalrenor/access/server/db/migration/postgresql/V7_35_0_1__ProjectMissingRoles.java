/*
 * PostgreSQL variant; all of its behavior comes from AbstractV7_35_0_1__ProjectMissingRoles
 * unchanged.
 */
package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_35_0_1__ProjectMissingRoles;

public class V7_35_0_1__ProjectMissingRoles  extends AbstractV7_35_0_1__ProjectMissingRoles {
}
