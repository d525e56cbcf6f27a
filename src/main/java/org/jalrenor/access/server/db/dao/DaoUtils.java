package org.jalrenor.access.server.db.dao;

import java.util.Arrays;

/**
 * Helpers shared by the DAOs of this package.
 */
public final class DaoUtils {
    private DaoUtils() {
    }

    /**
     * A copy of params with the value appended, for a placeholder added at the end of a statement.
     */
    public static Object[] appendParamToObject(Object value, Object[] params) {
        Object[] result = Arrays.copyOf(params, params.length + 1);
        result[params.length] = value;
        return result;
    }
}
