package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_26__CovertProjectAdminToRole;

/**
 * See details at AbstractV4_26__CovertProjectAdminToRole.
 */
public class V4_26__CovertProjectAdminToRole extends AbstractV4_26__CovertProjectAdminToRole {
}
