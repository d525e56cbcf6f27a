/*
 * SQL Server subclass that replaces only the parent's add-column statement text.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV3_16__AddUserNameTypeToToken;

public class V3_16__AddUserNameTypeToToken extends AbstractV3_16__AddUserNameTypeToToken {

    @Override
    protected String addColumnQuery() {
        // The first %s takes the table name and the second the column name; SQL Server's ALTER
        // TABLE ADD needs no COLUMN keyword.
        return "ALTER TABLE %s ADD %s VARCHAR(255)";
    }
}
