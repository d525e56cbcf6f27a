package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_25__AddGlobalRolesMask;

/**
 * See details at AbstractV4_25__AddGlobalRolesMask.
 */
public class V4_25__AddGlobalRolesMask extends AbstractV4_25__AddGlobalRolesMask {
}
