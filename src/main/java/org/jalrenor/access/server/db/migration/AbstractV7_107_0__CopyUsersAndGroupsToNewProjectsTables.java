/*
 * Flyway Java migration whose migrate does nothing, so applying it only records its version in
 * Flyway's schema history.
 */
package org.jalrenor.access.server.db.migration;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class AbstractV7_107_0__CopyUsersAndGroupsToNewProjectsTables extends BaseJavaMigration {
    @Override
    public void migrate(Context context) throws Exception {
        // Intentionally a no-op.
    }
}
