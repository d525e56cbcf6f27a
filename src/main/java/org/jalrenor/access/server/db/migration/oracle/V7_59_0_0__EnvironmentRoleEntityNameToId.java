package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_59_0_0__EnvironmentRoleEntityNameToId;

/**
 * Update policy environment role entity name into # and trailing id
 *
 */
public class V7_59_0_0__EnvironmentRoleEntityNameToId extends AbstractV7_59_0_0__EnvironmentRoleEntityNameToId {
}
