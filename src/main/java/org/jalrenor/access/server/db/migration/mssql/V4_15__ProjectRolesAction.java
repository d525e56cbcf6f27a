/*
 * Empty SQL Server subclass; it inherits AbstractV4_15__ProjectRolesAction without changing it.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_15__ProjectRolesAction;

public class V4_15__ProjectRolesAction extends AbstractV4_15__ProjectRolesAction {

}
