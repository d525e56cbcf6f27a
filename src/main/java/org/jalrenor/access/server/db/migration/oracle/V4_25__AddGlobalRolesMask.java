package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_25__AddGlobalRolesMask;

/**
 * Add global roles bit mask to user collection, don't allow duplicate user names.
 *
 */
public class V4_25__AddGlobalRolesMask extends AbstractV4_25__AddGlobalRolesMask {

}
