package org.jalrenor.access.server.db.service.collationvalidators.validators;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Tells whether the database compares text case-insensitively.
 */
public abstract class CollationValidator {

    public boolean isValid() throws SQLException {
        return isValidCollation();
    }

    protected abstract boolean isValidCollation() throws SQLException;

    /**
     * The text of a collation query script on the classpath.
     */
    protected static String readQuery(String sqlPath) throws SQLException {
        try (InputStream in = CollationValidator.class.getResourceAsStream(sqlPath)) {
            if (in == null) {
                throw new SQLException("Collation query not found: " + sqlPath);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new SQLException("Could not read collation query " + sqlPath, e);
        }
    }

    /**
     * Collation names mark case-insensitive collations with "_ci", e.g. utf8mb4_general_ci or
     * SQL_Latin1_General_CP1_CI_AS.
     */
    protected static boolean isCaseInsensitiveName(String collation) {
        return collation != null && collation.toLowerCase().contains("_ci");
    }
}
