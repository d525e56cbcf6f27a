/*
 * Gives each stored role one action entry per environment, via ProjectsMigrator.migrateRoles. For
 * every role, the environment name list is cleared and replaced by environment actions that each
 * carry the role's whole existing mask. For example, a role with environments DEV and PROD and
 * mask 5 ends with two entries, both with mask 5.
 */
package org.jalrenor.access.server.db.migration;

import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Slf4j
public class AbstractV4_24__ProjectRolesPerEnv extends BaseJavaMigration {

    @Override
    public void migrate(final Context context) throws Exception {
        log.info("Convert role actions");

        ProjectsMigrator.migrateRoles(context.getConnection(), roleEntity ->
                roleEntity.toBuilder().clearEnvironments().environmentActions(
                        roleEntity.getEnvironments().stream()
                                .map(env -> ProjectsMigrator.EnvironmentRoleEntity.builder()
                                        .name(env)
                                        .mask(roleEntity.getMask())
                                        .build())
                                .collect(Collectors.toList())), true,
                true);
    }

}
