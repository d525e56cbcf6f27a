package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_18__ProjectRolesAdvancedAction;

/**
 * See details at AbstractV4_18__ProjectRolesAdvancedAction.
 */
public class V4_18__ProjectRolesAdvancedAction extends AbstractV4_18__ProjectRolesAdvancedAction {
}
