package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_78_0_0__AddPermissionActionIndexes;

/**
 * See details at {@link AbstractV7_78_0_0__AddPermissionActionIndexes}.
 */
public class V7_78_0_0__AddPermissionActionIndexes extends AbstractV7_78_0_0__AddPermissionActionIndexes {
}
