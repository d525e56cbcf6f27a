/*
 * Flyway migration whose migrate body does nothing, so applying this version changes no data.
 */
package org.jalrenor.access.server.db.migration;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Deprecated(since = "7.1171", forRemoval = false)
public class AbstractV7_1153_3_0__MigrateProjectResourcesAgain  extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        // No-op
    }
}
