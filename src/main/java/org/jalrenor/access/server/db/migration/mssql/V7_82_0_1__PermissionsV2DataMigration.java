/*
 * SQL Server subclass that replaces one parent step, locking the legacy permissions tables. It
 * loads a bundled SQL script from the classpath and runs it on the connection it is given.
 */
package org.jalrenor.access.server.db.migration.mssql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.jalrenor.access.server.db.migration.AbstractV7_82_0_1__PermissionsV2DataMigration;
import org.jalrenor.access.server.db.migration.DbMigrationUtils;

public class V7_82_0_1__PermissionsV2DataMigration extends AbstractV7_82_0_1__PermissionsV2DataMigration {

    @Override
    protected void lockLegacyPermissionsTables(Connection connection) throws IOException, SQLException {
        // This path is resolved from the classpath root because it is looked up through the class
        // loader and not through Class.getResourceAsStream.
        String lockTablesScript = "db/utils/v7_82_lock/mssql.sql";
        // Try-with-resources closes the stream once the script has run, and also when the script
        // fails; getResourceAsStream gives null if the file is missing from the classpath.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(lockTablesScript)) {
            DbMigrationUtils.executeSqlScript(connection, inputStream, "@");
        }
    }

}
