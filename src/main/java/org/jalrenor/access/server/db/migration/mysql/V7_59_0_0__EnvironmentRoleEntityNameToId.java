package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_59_0_0__EnvironmentRoleEntityNameToId;

/**
 * See details at {@link AbstractV7_59_0_0__EnvironmentRoleEntityNameToId}.
 */
public class V7_59_0_0__EnvironmentRoleEntityNameToId extends AbstractV7_59_0_0__EnvironmentRoleEntityNameToId {
}
