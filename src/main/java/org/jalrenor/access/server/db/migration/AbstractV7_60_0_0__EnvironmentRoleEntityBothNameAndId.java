/*
 * Flyway JDBC migration that rewrites stored JSON in access_platform_config by reading rows into
 * model classes and writing them back, so each stored document takes the shape the current
 * RolesEntity and ProjectEntity serialization produces. Global roles come from the single
 * 'roles.v2.global.configuration' row, and projects from every row whose key matches
 * 'projects.%.configuration'. Each rewritten row gets its revision raised by one and modified set
 * to the current time. ProjectsMigrator.updateConfig then stores the row under its own key.
 */
package org.jalrenor.access.server.db.migration;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AbstractV7_60_0_0__EnvironmentRoleEntityBothNameAndId implements JdbcMigration {
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONFIG_SELECT_ROLES = "SELECT * FROM access_platform_config WHERE config_key = 'roles.v2.global.configuration'";
    private static final String CONFIG_SELECT_PROJECTS = "SELECT * FROM access_platform_config WHERE config_key LIKE 'projects.%.configuration'";

    @Override
    public void migrate(Connection connection) throws Exception {
        // Roles are rewritten before projects, and each step reads and writes through the same
        // connection.
        keepEnvironmentNameAndIdInGlobalRoles(connection);
        keepEnvironmentNameAndIdInProjects(connection);
    }

    private void keepEnvironmentNameAndIdInGlobalRoles(Connection connection) throws SQLException {
        ProjectsMigrator.getSingleDbConfiguration(connection, CONFIG_SELECT_ROLES).ifPresent(dbConfig -> {
            String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
            // A null parse result leaves the row untouched and only logs; the revision is not
            // bumped.
            Optional.ofNullable(jsonUtils.readValue(configuration, RolesEntity.class)).ifPresentOrElse(rolesEntity -> {
                String config = jsonUtils.writeValueAsString(rolesEntity);
                dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                dbConfig.setRevision(dbConfig.getRevision() + 1);
                dbConfig.setModified(ClockUtils.epochMillis());
                ProjectsMigrator.updateConfig(connection, dbConfig, dbConfig.getKey());
            }, () -> log.info("Roles not persisted, nothing to migrate"));
        });
    }

    private void keepEnvironmentNameAndIdInProjects(Connection connection) throws SQLException {
        // The LIKE pattern matches every per-project key, for example
        // 'projects.default.configuration', and each matching row is rewritten on its own.
        ProjectsMigrator.getDbConfiguration(connection, CONFIG_SELECT_PROJECTS).forEach(dbConfig -> {
            String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
            // Unlike the roles step, a row that parses to null is skipped without a log entry.
            Optional.ofNullable(jsonUtils.readValue(configuration, ProjectEntity.class)).ifPresent(projectEntity -> {
                String config = jsonUtils.writeValueAsString(projectEntity);
                dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                dbConfig.setRevision(dbConfig.getRevision() + 1);
                dbConfig.setModified(ClockUtils.epochMillis());
                ProjectsMigrator.updateConfig(connection, dbConfig, dbConfig.getKey());
            });
        });
    }
}
