/*
 * Empty SQL Server subclass; it runs AbstractV7_35_0_1__ProjectMissingRoles with no overrides.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_35_0_1__ProjectMissingRoles;

public class V7_35_0_1__ProjectMissingRoles extends AbstractV7_35_0_1__ProjectMissingRoles {

}
