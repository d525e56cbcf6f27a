/*
 * Runs every stored role through ProjectsMigrator.migrateRoles with an unchanged copy from
 * toBuilder, so any change to the roles comes from migrateRoles itself and the flags passed here.
 */
package org.jalrenor.access.server.db.migration;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Slf4j
public class AbstractV4_27__ProjectReleaseManagerRole extends BaseJavaMigration {

    @Override
    public void migrate(final Context context) throws Exception {

        log.info("Convert releaser role");
        ProjectsMigrator.migrateRoles(context.getConnection(), ProjectsMigrator.RoleEntity::toBuilder, true, false);
    }
}
