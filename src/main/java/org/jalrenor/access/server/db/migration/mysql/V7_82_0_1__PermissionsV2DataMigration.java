/*
 * Supplies the MySQL-specific steps of the abstract permissions data migration. It locks the
 * legacy tables by running a bundled classpath SQL script, passing "@" to executeSqlScript. It
 * also builds extra error-message text that advises enabling the global
 * log_bin_trust_function_creators variable. That advice appears only when a SHOW GLOBAL VARIABLES
 * query does not report the variable as on.
 */
package org.jalrenor.access.server.db.migration.mysql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.migration.AbstractV7_82_0_1__PermissionsV2DataMigration;
import org.jalrenor.access.server.db.migration.DbMigrationUtils;

/**
 * See details at {@link AbstractV7_82_0_1__PermissionsV2DataMigration}.
 */
@Slf4j
public class V7_82_0_1__PermissionsV2DataMigration extends AbstractV7_82_0_1__PermissionsV2DataMigration {

    /**
     * The single quotes are part of the constant because it is concatenated directly into the LIKE
     * pattern of the SHOW query.
     */
    public static final String LOG_BIN_TRUST_FUNCTION_CREATORS_VARIABLE = "'log_bin_trust_function_creators'";

    @Override
    protected void lockLegacyPermissionsTables(Connection connection) throws IOException, SQLException {
        String lockTablesScript = "db/utils/v7_82_lock/mysql.sql";
        // Try-with-resources closes the script stream once executeSqlScript returns or throws.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(lockTablesScript)) {
            DbMigrationUtils.executeSqlScript(connection, inputStream, "@");
        }
    }

    @Override
    protected String getLockTablesAdditionalSolutionsErrMsg(Connection connection) {
        boolean isGlobalVariableLogBinTrustFunctionCreatorSet = globalVariableLogBinTrustFunctionCreatorSet(connection);
        String msg = "";
        // An empty string is returned when the variable is already on, so the caller gets no extra
        // advice.
        if(!isGlobalVariableLogBinTrustFunctionCreatorSet){
            msg += "*   Set mysql global variable 'log_bin_trust_function_creators' to '1'\n" +
                    "\n" +
                    "This setting can be reverted after a successful migration.\n" +
                    "    Be aware that this setting is GLOBAL and it will allow the creation of TRIGGER and FUNCTION in your DB.\n";
        }
        return msg;
    }

    private boolean globalVariableLogBinTrustFunctionCreatorSet(Connection con) {
        try {
            List<Map<String, Object>> rows = DbMigrationUtils.readQuery(con, "show global variables like " + LOG_BIN_TRUST_FUNCTION_CREATORS_VARIABLE);
            for (Map<String, Object> row : rows) {
                Object value = row.get("value");
                // A "value" of "ON" or "on" returns true. "OFF", or a row without that key, keeps
                // scanning and ends in false.
                if(value != null && "on".equalsIgnoreCase((String) value)){
                    return true;
                }
            }
        } catch (Exception e){
            log.debug("Could not get global variables flag " + LOG_BIN_TRUST_FUNCTION_CREATORS_VARIABLE, e);
            return false;
        }

        return false;
    }
}
