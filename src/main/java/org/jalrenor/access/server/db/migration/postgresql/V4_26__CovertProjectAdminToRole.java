package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_26__CovertProjectAdminToRole;

/**
 * @see AbstractV4_26__CovertProjectAdminToRole
 */
public class V4_26__CovertProjectAdminToRole extends AbstractV4_26__CovertProjectAdminToRole {
}
