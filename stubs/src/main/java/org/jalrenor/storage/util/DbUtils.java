// Stand-in for the maker's JDBC library (org.jalrenor.storage.util): database type helpers.
package org.jalrenor.storage.util;

import java.util.Locale;

import org.jalrenor.storage.DbType;

public final class DbUtils {
    private DbUtils() {
    }

    /**
     * The folder name of a database type's SQL scripts and migration classes. MariaDB shares the
     * MySQL ones.
     */
    public static String getDbTypeNameForSqlResources(DbType dbType) {
        DbType resourceType = dbType == DbType.MARIADB ? DbType.MYSQL : dbType;
        return resourceType.name().toLowerCase(Locale.ROOT);
    }
}
