/*
 * Derby version of a schema migration whose SQL is fixed here and passed to the abstract base
 * through its constructor. It supplies two scripts. The first creates access_unique_ids, which
 * holds one current_id counter per index_type. The second rebuilds access_users.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV3_0__ChangeUserIdToBigIntAddBcryptPassword;

public class V3_0__ChangeUserIdToBigIntAddBcryptPassword extends AbstractV3_0__ChangeUserIdToBigIntAddBcryptPassword {
    public V3_0__ChangeUserIdToBigIntAddBcryptPassword() {
        // The second script drops access_users before it recreates the table, so existing rows
        // don't carry over. In the new table, user_id is a BIGINT primary key, and the unique
        // index stops two rows from sharing a username.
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
                "CREATE UNIQUE INDEX access_users_username_idx ON access_users (username);"
        );
    }
}
