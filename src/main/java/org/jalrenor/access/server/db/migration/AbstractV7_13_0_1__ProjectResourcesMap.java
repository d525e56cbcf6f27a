/*
 * Rewrites every stored project configuration whose key matches projects.%.configuration so that
 * each resource type's list of resources becomes a map keyed by resource name. migrate first reads
 * and converts all matching rows through convertProjectStorageQuota and convertConfig, holding the
 * results in memory, and only then writes each back with insertConfig on the same connection. Each
 * written row carries the re-serialized JSON, a revision one higher and a fresh modified time. The
 * nested ProjectEntity and ProjectResourcesMapEntity classes define the new JSON shape that
 * jsonUtils serializes.
 */
package org.jalrenor.access.server.db.migration;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.security.util.Pair;

/**
 * Project resources structure has changed to Map{resource_name, ProjectResource}.
 * In older version it was List[ProjectResources]
 * This migration changes stored project config from old to new format.
 *
 */
@Slf4j
public class AbstractV7_13_0_1__ProjectResourcesMap extends BaseJavaMigration {

    /**
     * One shared instance both parses the old JSON and writes the new form.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * In LIKE, % matches any run of characters, so a key such as projects.alpha.configuration is
     * selected; the dots match only themselves.
     */
    private static final String WHERE_CLAUSE = " WHERE " + KEY_COLUMN + " LIKE 'projects.%.configuration'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;
    private static final String ERR_INSERT_FAILED = "Failed to insert config to db";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Convert project storage quota.");
        Connection connection = context.getConnection();
        // Converting every row before the first update means the select's result set and statement
        // are closed before any UPDATE runs on the same connection; an exception from any row
        // aborts the whole migration.
        List<ProjectsMigrator.DbPConfig> oldConfigs = convertProjectStorageQuota(connection);
        // Each update must touch exactly one row, or insertConfig throws and stops the remaining
        // writes.
        oldConfigs.forEach(dbPConfig -> insertConfig(connection, dbPConfig));
    }

    private List<ProjectsMigrator.DbPConfig> convertProjectStorageQuota(Connection connection) throws SQLException, IOException {
        List<ProjectsMigrator.DbPConfig> convertedConfigs = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(CONFIG_SELECT);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // The modified column is not read here; convertConfig sets it later.
                ProjectsMigrator.DbPConfig dbConfig = ProjectsMigrator.DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build();
                convertConfig(dbConfig).ifPresent(convertedConfigs::add);
            }
        }
        return convertedConfigs;
    }

    private Optional<ProjectsMigrator.DbPConfig> convertConfig(ProjectsMigrator.DbPConfig dbConfig) throws IOException {
        // The stored bytes are decoded as UTF-8 text and parsed into the old project shape; a
        // parse failure surfaces as IOException and aborts the migration.
        return Optional.of(jsonUtils.readValue(IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name()),
                        ProjectsMigrator.ProjectEntity.class))
                .map(projectEntity -> {
                    // A project with no resources map ends up with an empty resources map in the
                    // new form.
                    Map<String, ProjectsMigrator.ProjectResourcesEntity> resourcesEntityMap = Optional.ofNullable(projectEntity.getResources())
                            .orElse(Collections.emptyMap());
                    Map<String, ProjectResourcesMapEntity> updateResourcesMap = resourcesEntityMap.entrySet().stream()
                            .map(typeResourcesEntityEntry -> {
                                // Within one resource type the list becomes a map from resource
                                // name to the same resource object, e.g. resources named a and b
                                // become {a: …, b: …}. A null type entry or null list yields an
                                // empty map, and two resources with the same name make toMap throw
                                // IllegalStateException.
                                Map<String, ProjectResourceEntity> projectResourceEntities = Optional.ofNullable(typeResourcesEntityEntry.getValue())
                                        .map(ProjectsMigrator.ProjectResourcesEntity::getResources)
                                        .map(resources -> resources.stream()
                                                .collect(Collectors.toMap(ProjectResourceEntity::getResourceName, Function.identity())))
                                        .orElseGet(Collections::emptyMap);
                                // The pair carries the type key and its new wrapper so the outer
                                // toMap can rebuild the map keyed by type.
                                return new Pair<>(typeResourcesEntityEntry.getKey(),
                                        ProjectResourcesMapEntity.builder().resources(projectResourceEntities).build());
                            }).collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));
                    // Rebuilds the project in the new shape. Null roles, users or groups become empty
                    // maps, and every other field is copied unchanged.
                    return ProjectEntity.builder()
                            .projectKey(projectEntity.getProjectKey())
                            .name(projectEntity.getName())
                            .description(projectEntity.description)
                            .roles(Optional.ofNullable(projectEntity.getRoles())
                                    .orElse(Collections.emptyMap()))
                            .users(Optional.ofNullable(projectEntity.getUsers())
                                    .orElse(Collections.emptyMap()))
                            .groups(Optional.ofNullable(projectEntity.getGroups())
                                    .orElse(Collections.emptyMap()))
                            .resources(updateResourcesMap)
                            .projectAdminCanManageMembers(projectEntity.projectAdminCanManageMembers)
                            .projectAdminCanManageResources(projectEntity.projectAdminCanManageResources)
                            .storageQuota(projectEntity.storageQuota)
                            .build();
                })
                .map(projectEntity -> {
                    // The row builder read from the database is mutated and returned: e.g.
                    // revision 7 becomes 8, modified becomes the current epoch milliseconds, and
                    // created keeps the value read.
                    String config = jsonUtils.writeValueAsString(projectEntity);
                    dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                    dbConfig.setRevision(dbConfig.getRevision() + 1);
                    dbConfig.setModified(ClockUtils.epochMillis());
                    return dbConfig;
                });
    }

    /**
     * SneakyThrows lets a SQLException from executeUpdate escape the forEach lambda in migrate
     * without being declared.
     */
    @SneakyThrows
    private void insertConfig(Connection connection, ProjectsMigrator.DbPConfig defaultProjectConfig) {
        // An UPDATE matched on config_key rewrites the existing row; any affected count other than
        // one, whether zero or several rows sharing the key, is logged and thrown as
        // IllegalStateException.
        if (DbMigrationUtils.executeUpdate(connection,
                "UPDATE " + CONFIGS_TABLE +
                        " SET revision= ?, modified= ?, configuration= ? WHERE " +
                        KEY_COLUMN + " = ?",
                defaultProjectConfig.getRevision(),
                defaultProjectConfig.getModified(),
                defaultProjectConfig.getConfiguration(),
                defaultProjectConfig.getKey()) != 1) {
            log.error(ERR_INSERT_FAILED);
            throw new IllegalStateException(ERR_INSERT_FAILED);
        }
    }

    /**
     * Base project configuration.
     */
    @Data
    public static class ProjectEntity {
        String name;
        String description;
        Map<String, ProjectsMigrator.RoleEntity> roles;
        Map<String, ProjectMembership> users;
        Map<String, ProjectMembership> groups;
        /**
         * The outer key is the resource type name carried over from the old map; the inner map,
         * inside each wrapper, is keyed by resource name.
         */
        Map<String, ProjectResourcesMapEntity> resources;
        boolean projectAdminCanManageMembers;
        boolean projectAdminCanManageResources;
        ProjectsMigrator.StorageQuotaEntity storageQuota;
        String projectKey;

        /**
         * ConstructorProperties names the parameters so a bean-aware JSON library can bind
         * properties through this constructor, and Builder on it generates the builder used in
         * convertConfig. With Singular, passing a map to a builder method adds all its entries,
         * and build yields an unmodifiable map, empty if nothing was added.
         */
        @Builder
        @ConstructorProperties({"name", "description", "roles", "users", "groups", "resources",
                "projectAdminCanManageMembers", "projectAdminCanManageResources", "storageQuota", "projectKey"})
        ProjectEntity(String name, String description, @Singular Map<String, ProjectsMigrator.RoleEntity> roles,
                      @Singular Map<String, ProjectMembership> users, @Singular Map<String, ProjectMembership> groups,
                      @Singular Map<String, ProjectResourcesMapEntity> resources, boolean projectAdminCanManageMembers,
                      boolean projectAdminCanManageResources, ProjectsMigrator.StorageQuotaEntity storageQuota,
                      String projectKey) {
            // Values are stored exactly as passed; nulls are not replaced here, which is why
            // convertConfig substitutes empty maps first.
            this.name = name;
            this.description = description;
            this.roles = roles;
            this.users = users;
            this.groups = groups;
            this.resources = resources;
            this.projectAdminCanManageMembers = projectAdminCanManageMembers;
            this.projectAdminCanManageResources = projectAdminCanManageResources;
            this.storageQuota = storageQuota;
            this.projectKey = projectKey;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Map<String, ProjectsMigrator.RoleEntity> getRoles() {
            return roles;
        }

        public Map<String, ProjectMembership> getUsers() {
            return users;
        }

        public Map<String, ProjectMembership> getGroups() {
            return groups;
        }

        public Map<String, ProjectResourcesMapEntity> getResources() {
            return resources;
        }

        public boolean isProjectAdminCanManageMembers() {
            return projectAdminCanManageMembers;
        }

        public boolean isProjectAdminCanManageResources() {
            return projectAdminCanManageResources;
        }

        public ProjectsMigrator.StorageQuotaEntity getStorageQuota() {
            return storageQuota;
        }

        public String getProjectKey() {
            return projectKey;
        }
    }

    /**
     * Value makes the wrapper immutable with a getter for resources, and Singular makes build
     * produce an unmodifiable map, empty when no entries were added.
     */
    @Value
    @Builder
    public static class ProjectResourcesMapEntity {
        @Singular
        Map<String, ProjectResourceEntity> resources;
    }
}
