package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_18__ProjectRolesAdvancedAction;

/**
 * fix project roles related issues:
 * some of the project roles have no action
 * some of the project users have the wrong role name
 *
 */
public class V4_18__ProjectRolesAdvancedAction extends AbstractV4_18__ProjectRolesAdvancedAction {

}
