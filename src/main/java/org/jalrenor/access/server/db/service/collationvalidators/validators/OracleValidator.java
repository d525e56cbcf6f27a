/*
 * Reads the session's comparison mode and sort from the Oracle collation query and accepts only
 * LINGUISTIC comparison with a sort ending in _CI or _AI, in any case.
 */
package org.jalrenor.access.server.db.service.collationvalidators.validators;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jalrenor.access.server.db.util.AccessJdbcHelper;

/**
 * Oracle compares text case-insensitively when the session uses linguistic comparison with a
 * case-insensitive (_CI) or accent-insensitive (_AI) sort.
 */
public class OracleValidator extends CollationValidator {
    private final AccessJdbcHelper jdbcHelper;

    public OracleValidator(AccessJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Override
    protected boolean isValidCollation() throws SQLException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(readQuery(CollationQuery.ORACLE))) {
            // An empty result fails the check.
            if (!resultSet.next()) {
                return false;
            }
            String comparison = resultSet.getString(1);
            String sort = resultSet.getString(2);
            // Example: LINGUISTIC with BINARY_CI passes; BINARY comparison, or a null or BINARY
            // sort, fails.
            return "LINGUISTIC".equalsIgnoreCase(comparison) && sort != null
                    && (sort.toUpperCase().endsWith("_CI") || sort.toUpperCase().endsWith("_AI"));
        }
    }
}
