package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV3_16__AddUserNameTypeToToken;

/**
 * Add user type column on token table for authentication user token.
 *
 */
public class V3_16__AddUserNameTypeToToken extends AbstractV3_16__AddUserNameTypeToToken {

    @Override
    protected String addColumnQuery() {
        // Oracle form: the first %s is the table, the second the new column.
        return "ALTER TABLE %s ADD (%s VARCHAR2(255))";
    }
}
