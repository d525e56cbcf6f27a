/*
 * Registers a Flyway Java migration whose migrate method does nothing, so applying it only records
 * its version as run.
 */
package org.jalrenor.access.server.db.migration;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Slf4j
@SuppressWarnings("unused")
public class AbstractV7_112_0__MigrateProjectRoles extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {

    }
}
