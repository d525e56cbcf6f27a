/*
 * Supplies the Oracle statement that widens access_projects.description to 1024 characters.
 */
package org.jalrenor.access.server.db.migration.oracle;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.server.db.migration.AbstractV7_108_0__MigrateProjectsOnceAgain;

/**
 * Oracle variant whose only override is the column-change SQL.
 */
public class V7_108_0__MigrateProjectsOnceAgain extends AbstractV7_108_0__MigrateProjectsOnceAgain {
    @Nonnull
    @Override
    protected String getDescriptionUpdateSql() {
        // Oracle puts the column in parentheses and uses VARCHAR2. Here MODIFY changes only the
        // type and leaves the column's nullability as it was.
        return "ALTER TABLE access_projects MODIFY (description VARCHAR2(1024))";
    }
}
