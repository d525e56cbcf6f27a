// Stand-in for the platform's eventing library: the database dialect of the outbox table.
package org.jalrenor.eventing.jfbus.outbox.bridge;

public enum DatabaseType {
    POSTGRESQL, MYSQL, MARIADB, ORACLE, MSSQL, DERBY, GENERIC
}
