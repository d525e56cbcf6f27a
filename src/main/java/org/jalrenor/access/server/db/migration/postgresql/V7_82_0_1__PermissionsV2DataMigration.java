/*
 * Locks the legacy permissions tables on PostgreSQL for the shared permissions data migration by
 * running an SQL script that it reads from the classpath.
 */
package org.jalrenor.access.server.db.migration.postgresql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.jalrenor.access.server.db.migration.AbstractV7_82_0_1__PermissionsV2DataMigration;
import org.jalrenor.access.server.db.migration.DbMigrationUtils;

public class V7_82_0_1__PermissionsV2DataMigration extends AbstractV7_82_0_1__PermissionsV2DataMigration {

    @Override
    protected void lockLegacyPermissionsTables(Connection connection) throws IOException, SQLException {
        String lockTablesScript = "db/utils/v7_82_lock/postgresql.sql";
        // The class loader resolves the path from the classpath root. Try-with-resources closes
        // the stream even if running the script throws.
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(lockTablesScript)) {
            DbMigrationUtils.executeSqlScript(connection, inputStream, "@");
        }
    }
}
