/*
 * SQL Server-package migration that inherits its steps but supplies its own statement for the
 * description column. When the base calls getDescriptionUpdateSql, it gets T-SQL that sets
 * access_projects.description to VARCHAR(1024).
 */
package org.jalrenor.access.server.db.migration.mssql;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.server.db.migration.AbstractV7_108_0__MigrateProjectsOnceAgain;

public class V7_108_0__MigrateProjectsOnceAgain extends AbstractV7_108_0__MigrateProjectsOnceAgain {

    @Nonnull
    @Override
    protected String getDescriptionUpdateSql() {
        return "ALTER TABLE access_projects ALTER COLUMN description VARCHAR(1024)";
    }
}
