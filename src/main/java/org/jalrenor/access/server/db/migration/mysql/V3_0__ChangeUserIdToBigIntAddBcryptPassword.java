/*
 * Creates a MySQL table access_unique_ids, with one current_id counter per index_type, and
 * rebuilds access_users with a BIGINT user_id, a 128-character password column and a unique index
 * on username. The two SQL scripts are passed to the abstract parent, which supplies all the other
 * behavior.
 */
package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV3_0__ChangeUserIdToBigIntAddBcryptPassword;

public class V3_0__ChangeUserIdToBigIntAddBcryptPassword extends AbstractV3_0__ChangeUserIdToBigIntAddBcryptPassword {

    public V3_0__ChangeUserIdToBigIntAddBcryptPassword() {
        // The second script starts with DROP TABLE, so any existing rows in access_users are
        // discarded and the table is recreated empty.
        super(
                "CREATE TABLE access_unique_ids (\n" +
                        "  index_type VARCHAR(32) NOT NULL,\n" +
                        "  current_id BIGINT      NOT NULL,\n" +
                        "  CONSTRAINT access_unique_ids_pk PRIMARY KEY (index_type)\n" +
                        ");",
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
                        "CREATE UNIQUE INDEX access_users_username_idx ON access_users (username);");
    }
}
