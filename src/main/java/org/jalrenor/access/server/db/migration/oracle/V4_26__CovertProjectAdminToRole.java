package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_26__CovertProjectAdminToRole;

/**
 * Replace project admins with a role with the same name and add this role to each project.
 *
 */
public class V4_26__CovertProjectAdminToRole extends AbstractV4_26__CovertProjectAdminToRole {
}
