/*
 * Supplies the Oracle SQL for the migration that widens user IDs and the password column. One
 * script creates access_unique_ids, keyed by index_type and holding a numeric current_id. The
 * other replaces access_users. Both strings go to the abstract base constructor, which decides how
 * they are executed.
 */
package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV3_0__ChangeUserIdToBigIntAddBcryptPassword;

/**
 * Changes the user ID primary key type to BigInt,
 * upgrades password field size to allow for bcrypt,
 * and adds an access_unique_ids table.
 *
 */
public class V3_0__ChangeUserIdToBigIntAddBcryptPassword extends AbstractV3_0__ChangeUserIdToBigIntAddBcryptPassword {

    /**
     * Statements are separated by semicolons and newlines. NUMBER(19, 0) stores up to 19 integer
     * digits, enough for any Java long.
     */
    private static final String UNIQUE_IDS_TABLE_SCRIPT =
            "CREATE TABLE access_unique_ids (\n" +
                    "  index_type VARCHAR2(32)  NOT NULL,\n" +
                    "  current_id NUMBER(19, 0) NOT NULL,\n" +
                    "  CONSTRAINT access_unique_ids_pk PRIMARY KEY (index_type)\n" +
                    ");";

    /**
     * The table is dropped and created again rather than altered, so existing rows are not carried
     * over by this script. The unique index rejects two users with the same username.
     */
    private static final String USERS_TABLE_MIGRATION_SCRIPT =
            "DROP TABLE access_users;\n" +
                    "CREATE TABLE access_users (\n" +
                    "  user_id       NUMBER(19, 0) NOT NULL,\n" +
                    "  username      VARCHAR2(64)  NOT NULL,\n" +
                    "  password      VARCHAR2(128) NOT NULL,\n" +
                    "  role          VARCHAR2(16)  NOT NULL,\n" +
                    "  allowed_ips   VARCHAR2(255),\n" +
                    "  created       NUMBER(19, 0) NOT NULL,\n" +
                    "  last_modified NUMBER(19, 0) NOT NULL,\n" +
                    "  CONSTRAINT access_users_pk PRIMARY KEY (user_id)\n" +
                    ");\n" +
                    "CREATE UNIQUE INDEX access_users_username_idx ON access_users (username);";

    public V3_0__ChangeUserIdToBigIntAddBcryptPassword() {
        super(UNIQUE_IDS_TABLE_SCRIPT, USERS_TABLE_MIGRATION_SCRIPT);
    }
}
