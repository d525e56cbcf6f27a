package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_29_0_0__AddCheckDBPrimaryKey;

/**
 * Migration to add Primary key constraint for table access_db_check
 *
 */
public class V7_29_0_0__AddCheckDBPrimaryKey extends AbstractV7_29_0_0__AddCheckDBPrimaryKey {

    @Override
    protected String checkConstraintExist() {
        // Returns rows only if access_db_check_pk exists in the current schema. PostgreSQL stores
        // unquoted names in lowercase, so this literal must stay lowercase.
        return "SELECT * FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_NAME='access_db_check_pk' AND TABLE_SCHEMA = current_schema()";
    }
}
