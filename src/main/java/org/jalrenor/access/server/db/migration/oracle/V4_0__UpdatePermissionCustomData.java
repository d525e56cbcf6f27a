package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_0__UpdatePermissionCustomData;

/**
 * adds custom data to permission
 */
public class V4_0__UpdatePermissionCustomData extends AbstractV4_0__UpdatePermissionCustomData {
}
