package org.jalrenor.access.server.db.migration;

import java.sql.Connection;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;

/**
 * Adds the primary key access_db_check_pk on the username of access_db_check, unless the database
 * already has it. Subclasses give the query that finds the constraint in their database.
 */
@Slf4j
public abstract class AbstractV7_29_0_0__AddCheckDBPrimaryKey implements JdbcMigration {

    /**
     * A query that returns a row when the constraint access_db_check_pk exists.
     */
    protected abstract String checkConstraintExist();

    @Override
    public void migrate(Connection connection) throws Exception {
        if (!DbMigrationUtils.readQuery(connection, checkConstraintExist()).isEmpty()) {
            log.info("Primary key of access_db_check already exists");
            return;
        }
        log.info("Adding primary key to access_db_check");
        DbMigrationUtils.executeUpdate(connection,
                "ALTER TABLE access_db_check ADD CONSTRAINT access_db_check_pk PRIMARY KEY (username)");
    }
}
