package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId;

/**
 * See details at {@link AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId}.
 */
public class V7_60_0_0__EnvironmentRoleEntityBothNameAndId extends AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId {
}
