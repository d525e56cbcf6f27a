/*
 * Flyway migration whose migrate body is empty, so applying it changes no data.
 */
package org.jalrenor.access.server.db.migration;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class AbstractV7_105_1_2__MigrateEnvironments extends BaseJavaMigration {
    @Override
    public void migrate(Context context) throws Exception {

    }
}
