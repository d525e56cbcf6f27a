/*
 * Changes nothing in the database; Flyway still records this version as applied, so later
 * migrations keep their ordering.
 */
package org.jalrenor.access.server.db.migration;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Slf4j
public class AbstractV7_1148_3_0__CreateLifecyclesFromExistingEnvironments extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        // No-op placeholder migration.
    }
}
