/*
 * Flyway Java migration whose migrate does nothing, so applying it only records its version in
 * Flyway's schema history.
 */
package org.jalrenor.access.server.db.migration;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Slf4j
public class AbstractV7_105_3__CopyRolesToRolesTable extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        // Intentionally a no-op.
    }
}
