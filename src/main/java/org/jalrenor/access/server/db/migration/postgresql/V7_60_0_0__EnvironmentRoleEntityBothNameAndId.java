package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId;

/**
 * @see AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId
 */
public class V7_60_0_0__EnvironmentRoleEntityBothNameAndId extends AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId {
}
