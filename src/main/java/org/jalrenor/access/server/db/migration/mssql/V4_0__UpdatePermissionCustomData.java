/*
 * SQL Server subclass that gives the parent one dialect-specific DROP INDEX statement.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_0__UpdatePermissionCustomData;

public class V4_0__UpdatePermissionCustomData extends AbstractV4_0__UpdatePermissionCustomData {

    @Override
    protected String getDropAccessPermDisplayNameIndexStatement() {
        // SQL Server names the index to drop as table.index, which is why the access_permissions
        // prefix is needed here.
        return "DROP INDEX access_permissions.access_perm_disp_name_constr";
    }
}
