/*
 * Reads every project configuration. When at least one of a project's roles has a null or empty
 * environment list, each such role is replaced by a copy given
 * AbstractV4_20__DefaultRoleEnvironment.DEFAULT_ENV. The project is then saved with the revision
 * raised by one and modified set to now. Roles that already list environments keep their object
 * and map key.
 */
package org.jalrenor.access.server.db.migration;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.util.CollectionUtils;

/**
 * Gives every project role that names no environment the default environment (DEV), as 4.20 did
 * for the global roles.
 */
@Slf4j
public abstract class AbstractV7_56_0_0__ProjectDefaultEnvironment extends BaseJavaMigration {
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONFIG_SELECT =
            "SELECT * FROM access_platform_config WHERE config_key LIKE 'projects.%.configuration'";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Setting the default environment of project roles");
        ProjectsMigrator.getDbConfiguration(context.getConnection(), CONFIG_SELECT).forEach(dbConfig -> {
            ProjectsMigrator.ProjectEntity project = jsonUtils.readValue(
                    ProjectsMigrator.getConfigurationAsString(dbConfig), ProjectsMigrator.ProjectEntity.class);
            // Projects with no roles, or whose roles all already name an environment, return
            // before any write, so their revision stays as it was.
            if (project.getRoles() == null || project.getRoles().values().stream()
                    .noneMatch(role -> CollectionUtils.isEmpty(role.getEnvironments()))) {
                return;
            }
            // replaceAll keeps each key in place and swaps only the matching values.
            // CollectionUtils.isEmpty treats a null list as empty, so roles with null environments
            // and roles with an empty list both get the default.
            project.getRoles().replaceAll((name, role) -> CollectionUtils.isEmpty(role.getEnvironments())
                    ? role.toBuilder().environment(AbstractV4_20__DefaultRoleEnvironment.DEFAULT_ENV).build()
                    : role);
            dbConfig.setConfiguration(jsonUtils.writeValueAsString(project).getBytes(StandardCharsets.UTF_8));
            dbConfig.setRevision(dbConfig.getRevision() + 1);
            dbConfig.setModified(ClockUtils.epochMillis());
            ProjectsMigrator.updateConfig(context.getConnection(), dbConfig, dbConfig.getKey());
        });
    }
}
