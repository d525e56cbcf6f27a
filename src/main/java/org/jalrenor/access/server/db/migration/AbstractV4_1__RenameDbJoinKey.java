/*
 * Moves the join key config row from its old name to "shared.security.joinKey" in the
 * access_configs table. migrate reads the old row through DbMigrationUtils and stops with a log
 * line if it is absent. Otherwise doDbUpdate deletes the old row first and then copies its data
 * and modified values into a new row, unless a row under the new name already exists. Only SQL
 * exceptions fail the migration; a failed delete or insert is logged and the migration goes on.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rename join key in DB
 *
 */
public class AbstractV4_1__RenameDbJoinKey extends BaseJavaMigration {

    private static final Logger log = LoggerFactory.getLogger(AbstractV4_1__RenameDbJoinKey.class);

    public static final String OLD_JOIN_KEY_NAME = "jfrog.join.key";
    /**
     * The leading space is needed because the queries append this right after "FROM", "INTO" and
     * "DELETE FROM" with no space between.
     */
    public static final String CONFIGS_TABLE = " access_configs";
    private static final String OLD_WHERE_CLAUSE = " WHERE config_name = '" + OLD_JOIN_KEY_NAME + "'";
    private static final String OLD_KEY_SELECT =
            "SELECT data, modified FROM" + CONFIGS_TABLE + OLD_WHERE_CLAUSE;
    private static final String NEW_KEY_EXISTENCE_CHECK =
            "SELECT * FROM " + CONFIGS_TABLE + " WHERE config_name = 'shared.security.joinKey'";

    private static final String ERR_INSERT_FAILED = "Failed to insert join key to db under new name";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Join key db rename migration started.");
        Connection connection = context.getConnection();
        Optional<DbConfig> oldJoinKey = DbMigrationUtils.getConfigFromDB(
                connection,
                OLD_KEY_SELECT,
                OLD_JOIN_KEY_NAME);
        if (oldJoinKey.isPresent()) {
            doDbUpdate(connection, oldJoinKey.get());
        } else {
            log.info("join.key not persisted in db, nothing to migrate");
        }
    }

    /**
     * Any SQLException is logged and rethrown so that Flyway sees the migration fail.
     */
    private void doDbUpdate(Connection connection, DbConfig oldJoinKey) throws SQLException {
        try {
            log.debug("Deleting old join key from db.");
            int res = DbMigrationUtils.executeUpdate(connection,
                    "DELETE FROM" + CONFIGS_TABLE +
                            OLD_WHERE_CLAUSE
            );

            // A delete count other than one only warns, so the new row is still written even when
            // zero or several old rows matched.
            if (res != 1) {
                log.warn("Failed to delete old join key from db " +
                        "(in access_configs table where config_name = {}).", OLD_JOIN_KEY_NAME);
                log.warn("You should clean up invalid entries in the access_configs table where " +
                        "config_name = {}", OLD_JOIN_KEY_NAME);
            }
            insertNewJoinKeyIfNeeded(connection, oldJoinKey);
            log.info("Join key db rename migration completed.");
        } catch (SQLException sql) {
            log.error(ERR_INSERT_FAILED, sql);
            throw sql;
        }
    }

    /**
     * The new row copies the old row's data and modified timestamp unchanged; an existing row
     * under the new name is left as it is and never overwritten.
     */
    private void insertNewJoinKeyIfNeeded(Connection connection, DbConfig oldJoinKey) throws SQLException {
        if (!newJoinKeyExists(connection)) {
            int res = DbMigrationUtils.executeUpdate(
                    connection,
                    "INSERT INTO" +
                            CONFIGS_TABLE +
                            " (" +
                            "config_name, " +
                            "modified, " +
                            "data)" +
                            "  VALUES (?, ?, ?)",
                    "shared.security.joinKey",
                    oldJoinKey.getModified(),
                    oldJoinKey.getData());
            // An insert count other than one is only logged, because a new join key is generated
            // later if none is stored.
            if (res != 1) {
                log.error(ERR_INSERT_FAILED);
                log.error("This should not impact normal behavior as the join.key will be generated" +
                        " and all other services will use the newly generated one.");
            }
        }
    }

    private boolean newJoinKeyExists(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(NEW_KEY_EXISTENCE_CHECK);
             ResultSet resultSet = statement.executeQuery()) {
            // Any matching row counts as existing, whatever its contents.
            return resultSet.next();
        }
    }
}
