package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_78_0_0__AddPermissionActionIndexes;

/**
 * @see AbstractV7_78_0_0__AddPermissionActionIndexes
 */
public class V7_78_0_0__AddPermissionActionIndexes extends AbstractV7_78_0_0__AddPermissionActionIndexes {
}
