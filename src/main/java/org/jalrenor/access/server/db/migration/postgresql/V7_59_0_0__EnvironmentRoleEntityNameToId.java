package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_59_0_0__EnvironmentRoleEntityNameToId;

/**
 * @see AbstractV7_59_0_0__EnvironmentRoleEntityNameToId
 */
public class V7_59_0_0__EnvironmentRoleEntityNameToId extends AbstractV7_59_0_0__EnvironmentRoleEntityNameToId {
}
