/*
 * SQL Server subclass that supplies the parent's constraint-existence query.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_29_0_0__AddCheckDBPrimaryKey;

public class V7_29_0_0__AddCheckDBPrimaryKey extends AbstractV7_29_0_0__AddCheckDBPrimaryKey {
    @Override
    protected String checkConstraintExist() {
        // This query matches the access_db_check_pk constraint in the current schema only, because
        // SCHEMA_NAME() with no argument returns the caller's default schema.
        return "SELECT * FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_NAME='access_db_check_pk' AND TABLE_SCHEMA = SCHEMA_NAME()";
    }
}
