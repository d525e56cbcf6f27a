/*
 * Flyway Java migration that adds a default Security Manager role to stored access configuration.
 * migrate runs two passes on one connection. The first reads the global roles row, then updates or
 * appends the Security Manager role and writes the row back. The second reads every per-project
 * configuration row and sets that role in each project's role map. Each rewrite decodes the stored
 * UTF-8 JSON, changes it, serializes it again, bumps the revision and modified time, and saves
 * through ProjectsMigrator.updateConfig.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.annotation.Nonnull;

import java.beans.ConstructorProperties;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

@SuppressWarnings("java:S1192")
@Slf4j
public class AbstractV7_19_0_0__ProjectSecurityManagerRole extends BaseJavaMigration {
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * The key is formatted straight into the SQL text; the only caller of CONFIG_SELECT passes the
     * fixed ROLES_KEY_NAME constant.
     */
    private static final String WHERE_CLAUSE = " WHERE config_key = '%s'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;
    /**
     * The % is a SQL LIKE wildcard, not a format specifier: it is the argument substituted for %s
     * in CONFIG_SELECT_LIKE. The query then ends LIKE 'projects.%.configuration' and matches keys
     * such as projects.alpha.configuration.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + " " + " WHERE config_key LIKE '%s' ";

    public void migrate(Context context) throws Exception {
        log.info("Convert global roles");
        Connection connection = context.getConnection();
        addSecurityRole(connection);
        addSecurityRoleToProject(connection);
    }

    private void addSecurityRole(Connection connection) throws SQLException {
        // If no global roles row exists, the Optional is empty and this pass does nothing.
        getDbConfiguration(connection, String.format(CONFIG_SELECT, ROLES_KEY_NAME)).ifPresent(dbConfig -> {
            String configuration = getConfigurationAsString(dbConfig);
            Optional<ProjectsMigrator.RolesEntity> optionalRolesEntity = Optional.of(jsonUtils.readValue(
                    configuration, ProjectsMigrator.RolesEntity.class)).map(rolesEntity -> {
                addOrUpdateSecurityRole(rolesEntity);
                return rolesEntity;
            });
            optionalRolesEntity.ifPresentOrElse(rolesEntity -> {
                String config = jsonUtils.writeValueAsString(rolesEntity);
                dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                // The revision is incremented from the value read, so 4 becomes 5. The created
                // value is kept as read.
                dbConfig.setRevision(dbConfig.getRevision() + 1);
                dbConfig.setModified(ClockUtils.epochMillis());
                // The row is saved under the fixed global key, which equals the row's key because
                // the select filtered on it.
                ProjectsMigrator.updateConfig(connection, dbConfig, ROLES_KEY_NAME);
            }, () -> log.info("Roles not persisted, nothing to migrate"));
        });
    }

    /**
     * Matching uses the exact, case-sensitive name "Security Manager", and only the first match is
     * touched. A found role keeps its name, description, type and mask, and only its environment
     * actions are replaced with the defaults. If no role matches, the full default role is
     * appended, so the roles list must accept additions.
     */
    public static void addOrUpdateSecurityRole(ProjectsMigrator.RolesEntity rolesEntity) {
        rolesEntity.getRoles().stream()
                .filter(roleEntity -> roleEntity.getName().equals("Security Manager"))
                .findFirst().ifPresentOrElse(roleEntity -> roleEntity.setEnvironmentActions(
                                ProjectsMigrator.CannedRoles.DEFAULT_SECURITY_MANAGER.getEnvironmentActions()),
                        () -> rolesEntity.getRoles().add(getSecurityRole())
                );
    }

    private void addSecurityRoleToProject(Connection connection) throws SQLException {
        // Every project configuration matching the pattern is updated per run.
        ProjectsMigrator.getDbConfiguration(connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME)).forEach(dbConfig -> {
            String configuration = getConfigurationAsString(dbConfig);
            // A null parse result skips the row, leaving it unwritten.
            Optional.ofNullable(jsonUtils.readValue(configuration, ProjectEntity.class)).ifPresent(projectEntity -> {
                        // put overwrites any existing entry under the canned name, so a project's
                        // own Security Manager role is reset to the full default. This differs
                        // from the global pass, which keeps the existing role's other fields.
                        projectEntity.getRoles().put(CannedRoles.DEFAULT_SECURITY_MANAGER.getName(), getSecurityRole());
                        String config = jsonUtils.writeValueAsString(projectEntity);
                        dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                        dbConfig.setRevision(dbConfig.getRevision() + 1);
                        dbConfig.setModified(ClockUtils.epochMillis());
                        // Each row is saved under its own key, so every matched project is written
                        // separately.
                        ProjectsMigrator.updateConfig(connection, dbConfig, dbConfig.getKey());
                    }
            );
        });
    }

    @Nonnull
    private String getConfigurationAsString(ProjectsMigrator.DbPConfig dbConfig) {
        return IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
    }

    // Reads only the first row returned by the query.
    private Optional<ProjectsMigrator.DbPConfig> getDbConfiguration(Connection connection, String sql) throws SQLException {
        // Column values are copied into the builder before the statement and result set are
        // closed. The modified column is not read; it is set only when a row is rewritten.
        try (
                PreparedStatement statement = connection.prepareStatement(sql);
                ResultSet resultSet = statement.executeQuery()
        ) {
            if (!resultSet.next()) {
                return Optional.empty();
            }
            return Optional.of(
                    ProjectsMigrator.DbPConfig.builder()
                            .key(resultSet.getString(KEY_COLUMN))
                            .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                            .revision(resultSet.getLong(REVISION_COLUMN))
                            .created(resultSet.getLong(CREATED_COLUMN))
                            .build());
        }
    }

    @Data
    public static class ProjectEntity {
        String name;
        String description;
        Map<String, ProjectsMigrator.RoleEntity> roles;
        Map<String, ProjectMembership> users;
        Map<String, ProjectMembership> groups;
        Map<String, ProjectResourcesEntity> resources;
        boolean projectAdminCanManageMembers;
        boolean projectAdminCanManageResources;
        boolean projectAdminCanManageSecurityAssets;
        boolean projectAdminCanIndexResources;
        boolean projectAdminCanAllowIgnoreRules;
        long storageQuotaBytes;
        ProjectsMigrator.StorageQuotaEntity storageQuota;
        String projectKey;

        @Builder
        @ConstructorProperties({"name", "description", "roles", "users", "groups", "resources", "projectAdminCanManageMembers", "projectAdminCanManageResources", "projectAdminCanManageSecurityAssets", "projectAdminCanIndexResources", "projectAdminCanAllowIgnoreRules", "storageQuotaBytes", "storageQuota", "projectKey"})
        ProjectEntity(final String name, final String description, @Singular final Map<String, ProjectsMigrator.RoleEntity> roles, @Singular final Map<String, ProjectMembership> users, @Singular final Map<String, ProjectMembership> groups, @Singular final Map<String, ProjectResourcesEntity> resources, final boolean projectAdminCanManageMembers, final boolean projectAdminCanManageResources, final boolean projectAdminCanManageSecurityAssets, final boolean projectAdminCanIndexResources, final boolean projectAdminCanAllowIgnoreRules, final long storageQuotaBytes, final ProjectsMigrator.StorageQuotaEntity storageQuota, final String projectKey) {
            this.name = name;
            this.description = description;
            this.roles = roles;
            this.users = users;
            this.groups = groups;
            this.resources = resources;
            this.projectAdminCanManageMembers = projectAdminCanManageMembers;
            this.projectAdminCanManageResources = projectAdminCanManageResources;
            this.projectAdminCanManageSecurityAssets = projectAdminCanManageSecurityAssets;
            this.projectAdminCanIndexResources = projectAdminCanIndexResources;
            this.projectAdminCanAllowIgnoreRules = projectAdminCanAllowIgnoreRules;
            this.storageQuotaBytes = storageQuotaBytes;
            this.storageQuota = storageQuota;
            this.projectKey = projectKey;
        }
    }

    /**
     * Builds a new role object on each call, so every project map and the global list get their
     * own instance. Name, description, type and mask come from the bootstrap CannedRoles.
     * Environment actions come from ProjectsMigrator.CannedRoles, the same source
     * addOrUpdateSecurityRole uses.
     */
    private static ProjectsMigrator.RoleEntity getSecurityRole() {
        return ProjectsMigrator.RoleEntity.builder()
                .name(CannedRoles.DEFAULT_SECURITY_MANAGER.getName())
                .description(CannedRoles.DEFAULT_SECURITY_MANAGER.getDescription())
                .type(CannedRoles.DEFAULT_SECURITY_MANAGER.getType())
                .environmentActions(ProjectsMigrator.CannedRoles.DEFAULT_SECURITY_MANAGER.getEnvironmentActions())
                .mask(CannedRoles.DEFAULT_SECURITY_MANAGER.getMask()).build();
    }
}
