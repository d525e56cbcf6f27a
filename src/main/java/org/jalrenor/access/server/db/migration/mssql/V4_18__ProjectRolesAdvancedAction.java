/*
 * Empty SQL Server subclass; AbstractV4_18__ProjectRolesAdvancedAction applies as is, with nothing
 * overridden.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_18__ProjectRolesAdvancedAction;

public class V4_18__ProjectRolesAdvancedAction extends AbstractV4_18__ProjectRolesAdvancedAction {

}
