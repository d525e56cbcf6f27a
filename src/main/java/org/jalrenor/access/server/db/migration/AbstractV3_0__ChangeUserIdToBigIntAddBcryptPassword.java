/*
 * Rebuilds access_users so that user_id is a BIGINT, and creates the access_unique_ids table that
 * tracks the last issued ID per index type. The table's contents are read into memory first,
 * because the users script drops and recreates the table. Both DDL scripts then run, and every
 * saved row is re-inserted with a new sequential ID and a bcrypt hash of its stored password.
 * Finally the next free ID is recorded under the "users" index type. The scripts come from the
 * constructor, so callers can pass database-specific SQL or the STD_ defaults.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.jalrenor.access.user.HashEncoderUtils;
import org.jalrenor.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes the format of the user_id column in the access_users table to a BIGINT, which
 * is compatible with a newly introduced unique IDs table.
 * This migration also hashes the stored password with BCRYPT.
 */
public class AbstractV3_0__ChangeUserIdToBigIntAddBcryptPassword implements JdbcMigration {

    private static final Logger log = LoggerFactory.getLogger(AbstractV3_0__ChangeUserIdToBigIntAddBcryptPassword.class);

    private final String uniqueIdsTableScript;
    private final String usersTableMigrationScript;

    /**
     * Default DDL for the ID counter table: one row per index_type, holding the current ID value.
     */
    protected static final String STD_UNIQUE_IDS_TABLE_SCRIPT =
            "CREATE TABLE access_unique_ids (\n" +
                    "  index_type VARCHAR(32) NOT NULL,\n" +
                    "  current_id BIGINT      NOT NULL,\n" +
                    "  CONSTRAINT access_unique_ids_pk PRIMARY KEY (index_type)\n" +
                    ");";

    /**
     * Default users DDL: drops the old table and recreates it with a BIGINT user_id primary key
     * and a unique index on username, so any rows not read beforehand are lost.
     */
    protected static final String STD_USERS_TABLE_MIGRATION_SCRIPT =
            "DROP TABLE access_users;\n" +
                    "CREATE TABLE access_users (\n" +
                    "  user_id       BIGINT       NOT NULL,\n" +
                    "  username      VARCHAR(64)  NOT NULL,\n" +
                    "  password      VARCHAR(128) NOT NULL,\n" +
                    "  role          VARCHAR(16)  NOT NULL,\n" +
                    "  allowed_ips   VARCHAR(255),\n" +
                    "  created       BIGINT       NOT NULL,\n" +
                    "  last_modified BIGINT       NOT NULL,\n" +
                    "  CONSTRAINT access_users_pk PRIMARY KEY (user_id)\n" +
                    ");\n" +
                    "CREATE UNIQUE INDEX access_users_username_idx ON access_users (username);";

    /**
     * Both scripts are passed through ArgUtils.requireNonBlank, each with a message naming the
     * table it handles, and the returned values are stored.
     */
    public AbstractV3_0__ChangeUserIdToBigIntAddBcryptPassword(String uniqueIdsTableScript,
                                                               String usersTableMigrationScript) {
        this.uniqueIdsTableScript = ArgUtils.requireNonBlank(uniqueIdsTableScript,
                "Script for creating the access_unique_ids table is required");
        this.usersTableMigrationScript = ArgUtils.requireNonBlank(usersTableMigrationScript,
                "Script for migrating the access_users table is required");
    }

    @Override
    public void migrate(Connection connection) throws Exception {
        // read existing users
        List<Map<String, Object>> results = DbMigrationUtils.readQuery(connection, "SELECT * FROM access_users");
        log.info("Found {} rows in the access users table, will be re-inserted after table migration.", results.size());

        // delete all existing rows
        int res = DbMigrationUtils.executeUpdate(connection, "DELETE FROM access_users");
        log.debug("Deleted {} rows from the access_users table.", res);

        // create required tables
        DbMigrationUtils.executeSqlScript(connection, uniqueIdsTableScript);
        DbMigrationUtils.executeSqlScript(connection, usersTableMigrationScript);

        // re-insert user info
        long currentId = 1;
        for (Map<String, Object> row : results) {
            log.debug("Re-inserting user '{}'", row.get("username"));
            DbMigrationUtils.executeUpdate(connection,
                    "INSERT INTO access_users (user_id, username, password, role, allowed_ips, created, last_modified) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?)",
                    currentId,
                    row.get("username"),
                    addBcrypt(row.get("password").toString()),
                    row.get("role"),
                    row.get("allowed_ips"),
                    row.get("created"),
                    row.get("last_modified")
            );
            currentId++;
        }

        // set the current id in the access_unique_ids table
        setCurrentUniqueId(connection, "users", currentId);

        log.trace("Migration finished successfully.");
    }

    private String addBcrypt(String password) {
        return HashEncoderUtils.bcrypt(password);
    }

    /**
     * Uses a plain INSERT, with no UPDATE, because access_unique_ids was just created and has no
     * row yet for this index type.
     */
    private void setCurrentUniqueId(Connection connection, String indexType, long currentId) throws SQLException {
        log.debug("Setting current ID for index type '{}' to: {}", indexType, currentId);
        DbMigrationUtils.executeUpdate(connection, "INSERT INTO access_unique_ids (index_type, current_id) VALUES (?, ?)",
                indexType, currentId);
    }
}
