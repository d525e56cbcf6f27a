/*
 * Empty SQL Server subclass; AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues runs exactly as
 * inherited, and no statement is replaced here.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues;

public class V7_15_0_1__AddProjectAdminCanDoDefaultValues extends AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues {

}
