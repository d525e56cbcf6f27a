/*
 * Inherits the abstract migration and supplies only the statement that removes the
 * access_perm_disp_name_constr index, using MySQL's ALTER TABLE ... DROP INDEX form.
 */
package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_0__UpdatePermissionCustomData;

public class V4_0__UpdatePermissionCustomData extends AbstractV4_0__UpdatePermissionCustomData {
    @Override
    protected String getDropAccessPermDisplayNameIndexStatement() {
        return "ALTER TABLE access_permissions DROP INDEX access_perm_disp_name_constr";
    }
}
