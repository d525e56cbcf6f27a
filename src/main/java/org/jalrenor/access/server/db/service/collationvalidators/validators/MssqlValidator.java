/*
 * Finds the database name in the connection URL, passes it as the one parameter of the classpath
 * query at sqlPath, and accepts a first-row collation name containing _ci; an empty result fails
 * the check.
 */
package org.jalrenor.access.server.db.service.collationvalidators.validators;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.DbProperties;

/**
 * Reads the collation of the database named in the connection URL (databaseName=...), or of the
 * login's current database when the URL names none.
 */
public class MssqlValidator extends CollationValidator {
    private static final Pattern DATABASE_NAME = Pattern.compile("(?i);\\s*(?:databaseName|database)\\s*=\\s*([^;]+)");

    private final DbProperties dbProperties;
    private final AccessJdbcHelper jdbcHelper;
    private final String sqlPath;

    public MssqlValidator(DbProperties dbProperties, AccessJdbcHelper jdbcHelper, String sqlPath) {
        this.dbProperties = dbProperties;
        this.jdbcHelper = jdbcHelper;
        this.sqlPath = sqlPath;
    }

    @Override
    protected boolean isValidCollation() throws SQLException {
        Matcher matcher = DATABASE_NAME.matcher(dbProperties.getConnectionUrl());
        // With no database name in the URL, null is passed as the query parameter.
        String databaseName = matcher.find() ? matcher.group(1).trim() : null;
        try (ResultSet resultSet = jdbcHelper.executeSelect(readQuery(sqlPath), databaseName)) {
            return resultSet.next() && isCaseInsensitiveName(resultSet.getString(1));
        }
    }
}
