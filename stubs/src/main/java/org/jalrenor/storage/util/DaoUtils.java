// Stand-in for the maker's JDBC library (org.jalrenor.storage.util): small value conversions for DAOs.
package org.jalrenor.storage.util;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class DaoUtils {
    private DaoUtils() {
    }

    /**
     * Booleans are stored as small integers: 1 for true, 0 for false.
     */
    public static byte booleanAsByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    public static Long getLongOrNull(ResultSet resultSet, String column) throws SQLException {
        long value = resultSet.getLong(column);
        return resultSet.wasNull() ? null : value;
    }

    public static String nullIfEmpty(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    public static long zeroIfNullOrNegative(Long value) {
        return value == null || value < 0 ? 0 : value;
    }
}
