/*
 * Declares a Flyway Java migration whose migrate method does nothing, so running it changes no
 * data.
 */
package org.jalrenor.access.server.db.migration;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class AbstractV7_1121_0_0__AddDestinationActionsToProjectAdmin extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        // Intentionally a no-op
    }

}
