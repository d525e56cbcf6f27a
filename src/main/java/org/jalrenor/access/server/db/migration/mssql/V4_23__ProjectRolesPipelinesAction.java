/*
 * Empty SQL Server subclass; AbstractV4_23__ProjectRolesPipelinesAction runs exactly as inherited,
 * with no additions.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_23__ProjectRolesPipelinesAction;

public class V4_23__ProjectRolesPipelinesAction extends AbstractV4_23__ProjectRolesPipelinesAction {
}
