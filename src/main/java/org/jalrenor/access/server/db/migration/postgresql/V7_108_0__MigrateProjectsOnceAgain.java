/*
 * Supplies the PostgreSQL statement that widens access_projects.description to VARCHAR(1024),
 * replacing the base migration's column-change SQL.
 */
package org.jalrenor.access.server.db.migration.postgresql;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.server.db.migration.AbstractV7_108_0__MigrateProjectsOnceAgain;

/**
 * PostgreSQL variant whose only override is the column-change SQL.
 */
public class V7_108_0__MigrateProjectsOnceAgain extends AbstractV7_108_0__MigrateProjectsOnceAgain {
    @Nonnull
    @Override
    protected String getDescriptionUpdateSql() {
        // PostgreSQL changes a column's type with ALTER COLUMN ... TYPE.
        return "ALTER TABLE access_projects ALTER COLUMN description TYPE VARCHAR(1024)";
    }
}
