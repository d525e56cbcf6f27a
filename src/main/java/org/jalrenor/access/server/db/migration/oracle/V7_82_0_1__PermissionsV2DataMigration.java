package org.jalrenor.access.server.db.migration.oracle;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.jalrenor.access.server.db.migration.AbstractV7_82_0_1__PermissionsV2DataMigration;
import org.jalrenor.access.server.db.migration.DbMigrationUtils;

/**
 * Legacy permissions v1 tables that are disconnected from projects were replaced by the permissions V2 tables.
 * Permissions that are not attached to projects will be kept in  the V1 tables.
 *
 */
public class V7_82_0_1__PermissionsV2DataMigration extends AbstractV7_82_0_1__PermissionsV2DataMigration {

    /**
     * Locks the legacy permission tables on this connection with an Oracle-specific script.
     */
    @Override
    protected void lockLegacyPermissionsTables(Connection connection) throws IOException, SQLException {
        // Classpath resource; getResourceAsStream returns null if it is absent.
        String lockTablesScript = "db/utils/v7_82_lock/oracle.sql";
        // try-with-resources closes the stream even if the script fails.
        try(InputStream inputStream = getClass().getClassLoader().getResourceAsStream(lockTablesScript)){
            DbMigrationUtils.executeSqlScript(connection, inputStream, "@");
        }
    }
}
