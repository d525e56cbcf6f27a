package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_29_0_0__AddCheckDBPrimaryKey;

/**
 * See details at {@link AbstractV7_29_0_0__AddCheckDBPrimaryKey}
 */
public class V7_29_0_0__AddCheckDBPrimaryKey extends AbstractV7_29_0_0__AddCheckDBPrimaryKey {
    @Override
    protected String checkConstraintExist() {
        // Returns rows only when a primary key constraint exists on a table named access_db_check
        // in the current database.
        return "SELECT * FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS " +
                "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'access_db_check' " +
                "AND CONSTRAINT_TYPE='PRIMARY KEY'";
    }
}
