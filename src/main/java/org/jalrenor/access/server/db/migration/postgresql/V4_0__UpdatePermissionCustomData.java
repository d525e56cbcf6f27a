package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_0__UpdatePermissionCustomData;

/**
 * @see AbstractV4_0__UpdatePermissionCustomData
 */
public class V4_0__UpdatePermissionCustomData extends AbstractV4_0__UpdatePermissionCustomData {
}
