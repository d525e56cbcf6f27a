/*
 * Empty SQL Server subclass; AbstractV7_19_0_1__RemoveXrayAdminPrivileges applies as inherited,
 * with no statement overridden.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_19_0_1__RemoveXrayAdminPrivileges;

public class V7_19_0_1__RemoveXrayAdminPrivileges extends AbstractV7_19_0_1__RemoveXrayAdminPrivileges {

}
