package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_29_0_0__AddCheckDBPrimaryKey;

/**
 * Adds a primary key constraint to the ACCESS_DB_CHECK table.
 *
 */
public class V7_29_0_0__AddCheckDBPrimaryKey extends AbstractV7_29_0_0__AddCheckDBPrimaryKey {

    /**
     * all_constraints covers every schema the current user can see, so the query is limited to
     * constraints owned by the current schema.
     */
    @Override
    protected String checkConstraintExist() {
        // to be compatible with table created with lower case and Oracle with upper case Table and column names
        return "SELECT * FROM all_constraints WHERE owner = SYS_CONTEXT('USERENV', 'CURRENT_SCHEMA') AND (constraint_name='ACCESS_DB_CHECK_PK' OR constraint_name='access_db_check_pk')";

    }

}
