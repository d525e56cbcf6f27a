package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId;

/**
 * By updating policy environment role entity name into # both entity name and entity id will be included
 *
 */
public class V7_60_0_0__EnvironmentRoleEntityBothNameAndId extends AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId {
}
