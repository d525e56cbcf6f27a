/*
 * Runs the classpath SQL script at sqlPath and accepts the collation name in the first column of
 * its first row when it contains _ci.
 */
package org.jalrenor.access.server.db.service.collationvalidators.validators;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jalrenor.access.server.db.util.AccessJdbcHelper;

/**
 * Runs a query that returns the database's collation name and accepts a case-insensitive one.
 */
public class GeneralValidator extends CollationValidator {
    private final AccessJdbcHelper jdbcHelper;
    private final String sqlPath;

    public GeneralValidator(AccessJdbcHelper jdbcHelper, String sqlPath) {
        this.jdbcHelper = jdbcHelper;
        this.sqlPath = sqlPath;
    }

    @Override
    protected boolean isValidCollation() throws SQLException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(readQuery(sqlPath))) {
            // An empty result set fails the check without reading any column.
            return resultSet.next() && isCaseInsensitiveName(resultSet.getString(1));
        }
    }
}
