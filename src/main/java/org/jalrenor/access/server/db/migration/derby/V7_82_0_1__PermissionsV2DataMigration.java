/*
 * Derby subclass whose only change is to turn the base migration's legacy-table locking step into
 * a no-op.
 */
package org.jalrenor.access.server.db.migration.derby;

import java.sql.Connection;

import org.jalrenor.access.server.db.migration.AbstractV7_82_0_1__PermissionsV2DataMigration;

public class V7_82_0_1__PermissionsV2DataMigration extends AbstractV7_82_0_1__PermissionsV2DataMigration {
    /**
     * The body is left empty, so on Derby this step runs no statement on the connection.
     */
    @Override
    protected void lockLegacyPermissionsTables(Connection connection) {
        // Not applicable
    }
}
