// Stand-in for the maker's JDBC library (org.jalrenor.storage.util.migration): how schema migration runs.
package org.jalrenor.storage.util.migration;

import lombok.Builder;
import lombok.Value;

/**
 * numberOfParallelMigrations: how many tenants migrate at once; dbPermissionCheckRequired: check,
 * before migrating, that the database user may create and drop tables;
 * tableNameToCheckBeforeDbInit: a table whose presence shows that the schema already exists.
 */
@Value
@Builder
public class MigrationConfiguration {
    int numberOfParallelMigrations;
    boolean dbPermissionCheckRequired;
    String tableNameToCheckBeforeDbInit;
}
