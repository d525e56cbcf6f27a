/*
 * Empty SQL Server subclass; AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName is inherited
 * whole, and this class adds no dialect-specific SQL.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName;

public class V7_14_0_1__UseProjectKeyInsteadOfProjectName extends AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName {

}
