package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_18__ProjectRolesAdvancedAction;

/**
 * @see AbstractV4_18__ProjectRolesAdvancedAction
 */
public class V4_18__ProjectRolesAdvancedAction extends AbstractV4_18__ProjectRolesAdvancedAction {
}
