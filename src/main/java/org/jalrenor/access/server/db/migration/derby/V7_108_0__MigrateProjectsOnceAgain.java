/*
 * Derby variant of AbstractV7_108_0__MigrateProjectsOnceAgain whose only addition is the SQL that
 * changes the description column type.
 */
package org.jalrenor.access.server.db.migration.derby;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.server.db.migration.AbstractV7_108_0__MigrateProjectsOnceAgain;

public class V7_108_0__MigrateProjectsOnceAgain extends AbstractV7_108_0__MigrateProjectsOnceAgain {
    @Override
    protected @Nonnull String getDescriptionUpdateSql() {
        // Uses the ALTER COLUMN SET DATA TYPE syntax to make access_projects.description
        // VARCHAR(1024).
        return "ALTER TABLE access_projects ALTER COLUMN description SET DATA TYPE VARCHAR(1024)";
    }

}
