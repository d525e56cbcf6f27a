package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_25__AddGlobalRolesMask;

/**
 * @see AbstractV4_25__AddGlobalRolesMask
 */
public class V4_25__AddGlobalRolesMask extends AbstractV4_25__AddGlobalRolesMask {
}
