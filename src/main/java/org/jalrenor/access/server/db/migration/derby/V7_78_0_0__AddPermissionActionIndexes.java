/*
 * Derby-package migration that replaces the inherited migrate step with one that runs no SQL at
 * all. It only writes an info log line, whose text states that Derby already creates indexes for
 * foreign keys.
 */
package org.jalrenor.access.server.db.migration.derby;

import java.sql.Connection;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.migration.AbstractV7_78_0_0__AddPermissionActionIndexes;

@Slf4j
public class V7_78_0_0__AddPermissionActionIndexes extends AbstractV7_78_0_0__AddPermissionActionIndexes {
    /**
     * The connection is never used, so this version finishes with no schema change on Derby.
     */
    @Override
    public void migrate(Connection connection) throws Exception {
        log.info("dbtype is DERBY, indexes are auto created for foreign keys");
    }
}
