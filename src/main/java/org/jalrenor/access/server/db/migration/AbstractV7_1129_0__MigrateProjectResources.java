/*
 * Registers a Flyway Java migration whose migrate step does nothing, so applying it changes no
 * rows in the database.
 */
package org.jalrenor.access.server.db.migration;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Slf4j
@SuppressWarnings("checkstyle:ClassDataAbstractionCoupling")
public class AbstractV7_1129_0__MigrateProjectResources extends BaseJavaMigration {
    @Override
    public void migrate(Context context) throws Exception {
        // intentionally empty
    }
}
