/*
 * Flyway Java migration that brings each stored project configuration in line with the global role
 * set. migrate reads the global roles document, or falls back to legacy canned roles when it is
 * absent. It then loads each row whose key matches the project configuration pattern and
 * deserializes it into ProjectEntity. It rebuilds the project's Project Admin role, merges in the
 * global roles, and writes the JSON back with a bumped revision. All reads and writes use the one
 * connection Flyway supplies, so they share its transaction.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.annotation.Nonnull;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.glassfish.jersey.internal.guava.Sets;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.RoleEntity;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.StorageQuotaEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AbstractV7_35_0_1__ProjectMissingRoles extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    /**
     * Key of the single row holding the global roles document; when no such row exists, the legacy
     * fallback is used.
     */
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * LIKE pattern whose % wildcard matches any project segment, e.g.
     * projects.alpha.configuration. It is passed as a format argument, so String.format does not
     * treat its % as a specifier.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";

    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + "  WHERE " + KEY_COLUMN + " LIKE '%s' ";
    private static final String WHERE_CLAUSE = " WHERE " + KEY_COLUMN + " = '%s'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;

    /**
     * Builds a fresh Project Admin role from the canned definition, as the default for projects
     * that have no role named Project Admin.
     */
    private static ProjectsMigrator.RoleEntity getProjectAdminRole() {
        return ProjectsMigrator.RoleEntity.builder()
                .name(CannedRoles.PROJECT_ADMIN.getName())
                .description(CannedRoles.PROJECT_ADMIN.getDescription())
                .type(CannedRoles.PROJECT_ADMIN.getType())
                .environmentActions(ProjectsMigrator.CannedRoles.PROJECT_ADMIN.getEnvironmentActions())
                .mask(CannedRoles.PROJECT_ADMIN.getMask())
                .build();
    }

    @Override
    public void migrate(Context context) throws Exception {

        final Connection connection = context.getConnection();

        // Only the first matching row is used; if there is none, or parsing yields null, the
        // Optional stays empty.
        final Optional<ProjectsMigrator.RolesEntity> rolesEntity = getSingleDbConfiguration(connection, String.format(CONFIG_SELECT, ROLES_KEY_NAME))
                .map(this::getConfigurationAsString)
                .map(c -> jsonUtils.readValue(c, ProjectsMigrator.RolesEntity.class));

        addMissingRolesToProject(connection, rolesEntity);
    }

    private void addMissingRolesToProject(Connection connection, Optional<ProjectsMigrator.RolesEntity> rolesEntity) throws SQLException {
        // Keys the global roles by name; toMap throws IllegalStateException if two roles share a
        // name. Without a global document, legacy canned roles are converted and used instead.
        final Map<String, ProjectsMigrator.RoleEntity> roleEntityMap = rolesEntity.map(ProjectsMigrator.RolesEntity::getRoles)
                .map(roleEntities -> roleEntities.stream()
                        .collect(Collectors.toMap(ProjectsMigrator.RoleEntity::getName, Function.identity())))
                .orElseGet(() -> ProjectsMigrator.CannedRoles.LEGACY_CANNED_ROLES.stream()
                        .map(roleEntity -> ProjectsMigrator.convertCannedRoles(roleEntity, true, false))
                        .collect(Collectors.toMap(ProjectsMigrator.RoleEntity::getName, Function.identity())));

        getDbConfiguration(connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME))
                .forEach(dbConfig -> {
                    String configuration = getConfigurationAsString(dbConfig);
                    // A configuration that parses to null is left untouched: no write and no
                    // revision change.
                    Optional.ofNullable(jsonUtils.readValue(configuration, ProjectEntity.class))
                            .ifPresent(projectEntity -> {
                                Map<String, ProjectsMigrator.RoleEntity> projectEntityRoles = projectEntity.getRoles();

                                // First the admin role should be handled.
                                RoleEntity adminRole = getConvertedProjectAdmin(projectEntity);
                                // The role is stored under this fixed key even if it was found
                                // under another key, replacing whatever this key held.
                                projectEntityRoles.put("Project Admin", adminRole);

                                // Add roles the project lacks and replace differing ones, keeping the project's Release Manager
                                Set<String> projectRoles = projectEntityRoles.keySet();
                                // Project Admin is skipped here so the rebuilt admin role above is
                                // not overwritten by the global one.
                                roleEntityMap.entrySet().stream()
                                        .filter(e -> !"Project Admin".equalsIgnoreCase(e.getKey()))
                                        .filter(e -> !projectRoles.contains(e.getKey()) || !Objects.equals(e.getKey(), "Release Manager") &&
                                                !Objects.equals(projectEntityRoles.get(e.getKey()), roleEntityMap.get(e.getKey())))
                                        .forEach(e -> projectEntityRoles.put(e.getKey(), e.getValue()));

                                String config = jsonUtils.writeValueAsString(projectEntity);
                                dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                                // The revision rises by one per rewritten row, e.g. 4 becomes 5,
                                // and modified is stamped with the current epoch millis.
                                dbConfig.setRevision(dbConfig.getRevision() + 1L);
                                dbConfig.setModified(ClockUtils.epochMillis());
                                // Writes to the same row the configuration was read from,
                                // identified by its key.
                                ProjectsMigrator.updateConfig(connection, dbConfig, dbConfig.getKey());
                            });
                });
    }

    @Nonnull
    private String getConfigurationAsString(ProjectsMigrator.DbPConfig dbConfig) {
        // Decodes the stored configuration bytes as UTF-8 text for JSON parsing.
        return IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
    }

    private Set<ProjectsMigrator.DbPConfig> getDbConfiguration(Connection connection, String sql) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            try (ResultSet resultSet = statement.executeQuery()) {
                // A HashSet, so rows are processed in no fixed order; each project only reads the
                // shared role map, so the order does not change the results.
                Set<ProjectsMigrator.DbPConfig> configs = Sets.newHashSet();
                while (resultSet.next()) {
                    configs.add(ProjectsMigrator.DbPConfig.builder().key(resultSet.getString(KEY_COLUMN)).configuration(resultSet.getBytes(CONFIGURATION_COLUMN)).revision(resultSet.getLong(REVISION_COLUMN)).created(resultSet.getLong(CREATED_COLUMN)).build());
                }
                return configs;
            }
        }
    }

    private Optional<ProjectsMigrator.DbPConfig> getSingleDbConfiguration(Connection connection, String sql)
            throws SQLException {
        // Both the statement and the result set are closed on return or exception.
        try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                return Optional.of(ProjectsMigrator.DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build());
            }
            return Optional.empty();
        }
    }

    private RoleEntity getConvertedProjectAdmin(ProjectEntity projectEntity) {
        // A found role is the project's own object, so the changes below mutate it in place.
        // orElse builds the default role every time, even when the project has its own.
        RoleEntity adminRole = projectEntity.getRoles().values().stream()
                .filter(roleEntity -> roleEntity.getName().equals("Project Admin"))
                .findFirst()
                .orElse(getProjectAdminRole());

        // The actions are first granted on each environment action entry and then cleared from the
        // role-level mask, so they end up at environment level only.
        addXrayRoleAction(adminRole);
        removeXrayActionFromMask(adminRole);

        // Project admin should not contain environments
        adminRole.setEnvironments(Collections.emptyList());

        return adminRole;
    }

    /**
     * Clears, on the role itself, each action in the list kept by the earlier Xray migration.
     */
    private void removeXrayActionFromMask(RoleEntity roleEntity) {
        AbstractV7_19_0_1__RemoveXrayAdminPrivileges.xrayActionsToConvert.forEach(action -> roleEntity.setAction(action, false));
    }

    private void addXrayRoleAction(RoleEntity roleEntity) {
        roleEntity.getEnvironmentActions()
                .forEach(env -> AbstractV7_19_0_1__RemoveXrayAdminPrivileges.xrayActionsToConvert.forEach(action -> env.setAction(action, true)));
    }

    /**
     * Mirrors the stored project configuration JSON; readValue fills it, and writeValueAsString
     * turns it back into the row content.
     */
    @Data
    @ToString
    @Builder
    public static class ProjectEntity {
        String name;
        String description;
        /**
         * Roles keyed by name; the merge in addMissingRolesToProject reads and writes this map
         * directly.
         */
        @Singular
        Map<String, RoleEntity> roles;
        @Singular
        Map<String, ProjectMembership> users;
        @Singular
        Map<String, ProjectMembership> groups;
        @Singular
        Map<String, ProjectResourcesEntity> resources;
        boolean projectAdminCanManageMembers;
        boolean projectAdminCanManageResources;
        boolean projectAdminCanManageSecurityAssets;
        boolean projectAdminCanIndexResources;
        boolean projectAdminCanAllowIgnoreRules;
        /**
         * storageQuotaBytes and storageQuota are carried through the rewrite unchanged.
         */
        long storageQuotaBytes;
        StorageQuotaEntity storageQuota;
        String projectKey;

    }
}
