/*
 * Abstract Flyway migration whose migrate method returns at once, so it reads and changes nothing
 * in the database.
 */
package org.jalrenor.access.server.db.migration;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Slf4j
public abstract class AbstractV7_1134_1_0__RemoveAutoSharedResources extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        // Intentionally does nothing.
        return;

    }
}
