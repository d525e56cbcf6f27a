/*
 * Oracle variant that reuses the base index migration but upper-cases the table name it returns.
 */
package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_78_0_0__AddPermissionActionIndexes;

/**
 * Adds indexes to the `access_permission_actions` table.
 *
 */
public class V7_78_0_0__AddPermissionActionIndexes extends AbstractV7_78_0_0__AddPermissionActionIndexes {
    @Override
    protected String getTableName() {
        // Oracle's data dictionary stores unquoted identifiers in upper case.
        return super.getTableName().toUpperCase();
    }
}
