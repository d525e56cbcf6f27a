/*
 * Converts stored roles from the old shape, where an environment action carries only a name, to
 * the current RoleEntity shape, where that name fills both id and name. migrate reads the global
 * roles row as OldRolesEntity and every project row as OldProjectEntity. Each is mapped through
 * toNewRolesEntity or toNewProjectEntity and saved with write, which raises the revision by one
 * and sets modified to now. Every project row found is rewritten, whether or not it holds roles.
 */
package org.jalrenor.access.server.db.migration;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

/**
 * Environment actions of roles used to name their environment only; they now carry it as the id
 * (the environment key) too. Rewrites the global roles and the roles of every project.
 */
@Slf4j
public abstract class AbstractV7_59_0_0__EnvironmentRoleEntityNameToId extends BaseJavaMigration {
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String ROLES_SELECT =
            "SELECT * FROM access_platform_config WHERE config_key = 'roles.v2.global.configuration'";
    private static final String PROJECTS_SELECT =
            "SELECT * FROM access_platform_config WHERE config_key LIKE 'projects.%.configuration'";

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        ProjectsMigrator.getSingleDbConfiguration(connection, ROLES_SELECT).ifPresent(dbConfig ->
                write(connection, dbConfig, toNewRolesEntity(jsonUtils.readValue(
                        ProjectsMigrator.getConfigurationAsString(dbConfig), OldRolesEntity.class))));
        ProjectsMigrator.getDbConfiguration(connection, PROJECTS_SELECT).forEach(dbConfig ->
                write(connection, dbConfig, toNewProjectEntity(jsonUtils.readValue(
                        ProjectsMigrator.getConfigurationAsString(dbConfig), OldProjectEntity.class))));
    }

    public static RolesEntity toNewRolesEntity(OldRolesEntity oldRolesEntity) {
        // A null role list becomes an empty one, so the saved global roles always hold a list.
        List<OldRoleEntity> roles = oldRolesEntity.getRoles() == null ? List.of() : oldRolesEntity.getRoles();
        return RolesEntity.builder().roles(roles.stream().map(AbstractV7_59_0_0__EnvironmentRoleEntityNameToId::toNewRole).toList()).build();
    }

    /**
     * Every other field of the project is kept as it is.
     */
    public static ProjectEntity toNewProjectEntity(OldProjectEntity oldProjectEntity) {
        // Starts from the fields gathered by the any-setter, copied into a new LinkedHashMap.
        // Their order is kept and the old entity is not changed.
        Map<String, Object> project = new LinkedHashMap<>(oldProjectEntity.getOtherFields());
        // When the old project has no roles, no roles key is added and ProjectEntity reads the
        // field as absent.
        if (oldProjectEntity.getRoles() != null) {
            Map<String, RoleEntity> roles = new LinkedHashMap<>();
            oldProjectEntity.getRoles().forEach((name, role) -> roles.put(name, toNewRole(role)));
            project.put("roles", roles);
        }
        // Writing the map to JSON and reading it back as ProjectEntity lets Jackson bind the kept
        // fields and the new roles to the current model in one step, without copying each field by
        // hand.
        return jsonUtils.readValue(jsonUtils.writeValueAsString(project), ProjectEntity.class);
    }

    /**
     * Name, description, type and mask are copied, and null environments or environment actions
     * become empty lists. Example: an old action with name "DEV" and mask 5 becomes one with id
     * "DEV", name "DEV" and mask 5.
     */
    private static RoleEntity toNewRole(OldRoleEntity role) {
        return RoleEntity.builder()
                .name(role.getName())
                .description(role.getDescription())
                .type(role.getType())
                .environments(role.getEnvironments() == null ? List.of() : role.getEnvironments())
                .environmentActions(role.getEnvironmentActions() == null ? List.of() : role.getEnvironmentActions().stream()
                        .map(action -> EnvironmentRoleEntity.builder()
                                .id(action.getName())
                                .name(action.getName())
                                .mask(action.getMask())
                                .build())
                        .toList())
                .mask(role.getMask())
                .build();
    }

    private static void write(Connection connection, ProjectsMigrator.DbPConfig dbConfig, Object entity) {
        dbConfig.setConfiguration(jsonUtils.writeValueAsString(entity).getBytes(StandardCharsets.UTF_8));
        dbConfig.setRevision(dbConfig.getRevision() + 1);
        dbConfig.setModified(ClockUtils.epochMillis());
        ProjectsMigrator.updateConfig(connection, dbConfig, dbConfig.getKey());
    }

    @Data
    public static class OldRolesEntity {
        private List<OldRoleEntity> roles;
    }

    @Data
    public static class OldRoleEntity {
        private String name;
        private String description;
        private RoleType type;
        private List<String> environments;
        private List<OldEnvironmentRoleEntity> environmentActions;
        private long mask;
    }

    /**
     * An environment action that names its environment only.
     */
    @Data
    public static class OldEnvironmentRoleEntity {
        private String name;
        private long mask;
    }

    /**
     * A project configuration: its roles in the old form and every other field as read.
     */
    @Data
    public static class OldProjectEntity {
        private Map<String, OldRoleEntity> roles;
        /**
         * The field is final and filled by setOtherField while reading, so Lombok generates no
         * setter for it. Every JSON property other than roles lands here.
         */
        private final Map<String, Object> otherFields = new LinkedHashMap<>();

        @JsonAnySetter
        public void setOtherField(String name, Object value) {
            otherFields.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getOtherFields() {
            return otherFields;
        }
    }
}
