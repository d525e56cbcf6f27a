// Stand-in for the maker's JDBC library (org.jalrenor.storage): the database types the server supports.
package org.jalrenor.storage;

import java.util.Arrays;
import java.util.Optional;

/**
 * A supported database, with the JDBC URL prefixes and the default driver class that identify it.
 */
public enum DbType {
    DERBY("org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:"),
    POSTGRESQL("org.postgresql.Driver", "jdbc:postgresql:"),
    MYSQL("com.mysql.cj.jdbc.Driver", "jdbc:mysql:"),
    MARIADB("org.mariadb.jdbc.Driver", "jdbc:mariadb:"),
    MSSQL("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver:"),
    ORACLE("oracle.jdbc.OracleDriver", "jdbc:oracle:");

    private final String defaultDriver;
    private final String urlPrefix;

    DbType(String defaultDriver, String urlPrefix) {
        this.defaultDriver = defaultDriver;
        this.urlPrefix = urlPrefix;
    }

    public String getDefaultDriver() {
        return defaultDriver;
    }

    /**
     * The type a JDBC URL points at, e.g. "jdbc:postgresql://host/db" gives POSTGRESQL.
     */
    public static Optional<DbType> fromUrl(String url) {
        return Arrays.stream(values()).filter(type -> url != null && url.startsWith(type.urlPrefix)).findFirst();
    }

    /**
     * The type named by a configuration value, case-insensitive ("postgresql", "MariaDB"...).
     */
    public static Optional<DbType> fromName(String name) {
        return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(name)).findFirst();
    }
}
