/*
 * Rewrites stored JSON access configurations so that five security manage actions no longer sit in
 * per-environment role masks. migrate first rewrites the single global roles row, clearing those
 * action bits from every environment mask. It then walks each per-project configuration row: it
 * turns on three project-admin flags, clears the same bits from environment masks and sets them on
 * the role-level mask of the role named Project Admin. Each changed row is serialized back to
 * UTF-8 JSON, gets its revision incremented and its modified time set, and is written by
 * updateConfig. Both passes share the connection Flyway supplies.
 */
package org.jalrenor.access.server.db.migration;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Singular;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues extends BaseJavaMigration {
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    /**
     * LIKE pattern where % matches any middle segment, so keys such as projects.abc.configuration
     * are selected.
     */
    private static final String PROJECTS_KEY = "projects.%.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * The %s sits inside quotes and is filled by String.format with a LIKE pattern.
     */
    private static final String WHERE_CLAUSE = " WHERE " + KEY_COLUMN + " LIKE '%s'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;
    private static final String ERR_UPDATE_FAILED = "Failed to update `%s` config to db";
    private static final String PROJECT_ADMIN = "Project Admin";
    /**
     * The actions moved by this migration, combined bit by bit into or out of a long mask.
     */
    private static final List<RoleActions> MANAGE_ACTIONS = List.of(RoleActions.TRIGGER_SECURITY, RoleActions.REPORTS_SECURITY, RoleActions.WATCHES_SECURITY, RoleActions.POLICIES_SECURITY, RoleActions.RULES_SECURITY);

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Add project admin can do values");
        Connection connection = context.getConnection();
        // Global roles are rewritten before project configurations, both through the same
        // connection.
        fixRoles(connection);
        fixProjects(connection);
    }

    private void fixRoles(Connection connection) throws SQLException, IOException {
        String sql = "SELECT * FROM " + CONFIGS_TABLE + " WHERE " + KEY_COLUMN + " = 'roles.v2.global.configuration'";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            try(ResultSet resultSet = statement.executeQuery()) {
                // With no global roles row there is nothing to rewrite, so the method returns
                // without any update.
                if (!resultSet.next()) {
                    return;
                }
                // The modified column is not read here because it is always overwritten just
                // before the update.
                ProjectsMigrator.DbPConfig dbConfig = ProjectsMigrator.DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build();
                // Decoded as UTF-8 to match the encoding used when the JSON is written back.
                String configuration = IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
                Optional<ProjectsMigrator.RolesEntity> optionalRolesEntity = Optional.of(jsonUtils.readValue(configuration, ProjectsMigrator.RolesEntity.class)).map(rolesEntity -> {
                    List<ProjectsMigrator.RoleEntity> roles = rolesEntity.getRoles().stream()
                            .map(this::getFixedAdminRole)
                            .collect(Collectors.toList());
                    rolesEntity.setRoles(roles);
                    return rolesEntity;
                });
                optionalRolesEntity.ifPresentOrElse(rolesEntity -> {
                    String config = jsonUtils.writeValueAsString(rolesEntity);
                    dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                    // Bumping the revision marks the row as changed for readers that compare
                    // revisions.
                    dbConfig.setRevision(dbConfig.getRevision() + 1);
                    dbConfig.setModified(ClockUtils.epochMillis());
                    updateConfig(connection, dbConfig);
                }, () -> log.info("Roles not persisted, nothing to migrate"));
            }
        }
    }

    private ProjectsMigrator.RoleEntity getFixedAdminRole(ProjectsMigrator.RoleEntity roleEntity) {
        // Mutates each environment action in place; unlike the project pass, no role-level mask
        // gains the actions here.
        roleEntity.getEnvironmentActions().forEach(x -> x.setMask(removeActionsFromMask(x.getMask())));
        return roleEntity;
    }

    /**
     * Each action mask is cleared with AND NOT, for example mask 0b1011 with action mask 0b0010
     * gives 0b1001; bits outside the actions stay untouched, and clearing an already clear bit
     * changes nothing, so repeating the call gives the same mask.
     */
    private long removeActionsFromMask(long mask) {
        return MANAGE_ACTIONS.stream().map(RoleActions::getMask).reduce(mask, (m, x) -> m & ~x);
    }

    /**
     * OR sets each action bit, for example 0b1001 with 0b0010 gives 0b1011; bits already set stay
     * set.
     */
    private long addActionsFromMask(long mask) {
        return MANAGE_ACTIONS.stream().map(RoleActions::getMask).reduce(mask, (m, x) -> m | x);
    }

    private void fixProjects(Connection connection) throws SQLException, IOException {
        try (PreparedStatement statement = connection.prepareStatement(String.format(CONFIG_SELECT, PROJECTS_KEY))) {
            try(ResultSet resultSet = statement.executeQuery()) {
                // Each matching row is rewritten on its own; an exception from any row stops the
                // loop and the migration.
                while (resultSet.next()) {
                    ProjectsMigrator.DbPConfig dbConfig = ProjectsMigrator.DbPConfig.builder()
                            .key(resultSet.getString(KEY_COLUMN))
                            .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                            .revision(resultSet.getLong(REVISION_COLUMN))
                            .created(resultSet.getLong(CREATED_COLUMN))
                            .build();
                    String configuration = IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
                    // Parsing into ProjectEntity keeps unrecognised JSON fields in details, so
                    // they are written back unchanged.
                    Optional<ProjectEntity> optionalProjectEntity = Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class)).map(this::getFixedProjectAdminPrivileges);
                    optionalProjectEntity.ifPresent(projectEntity -> {
                        String config = jsonUtils.writeValueAsString(projectEntity);
                        dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                        dbConfig.setRevision(dbConfig.getRevision() + 1);
                        dbConfig.setModified(ClockUtils.epochMillis());
                        updateConfig(connection, dbConfig);
                    });
                }
            }
        }
    }

    private ProjectEntity getFixedProjectAdminPrivileges(ProjectEntity projectEntity) {
        // The three flags are forced to true whatever their stored value was.
        return projectEntity.toBuilder()
                .projectAdminCanManageSecurityAssets(true)
                .projectAdminCanIndexResources(true)
                .projectAdminCanAllowIgnoreRules(true)
                .roles(getFixAdminActions(projectEntity.getRoles().values()))
                .build();
    }

    // Strips the security manage actions from every environment mask and grants them to the Project Admin role
    private Map<String, ProjectsMigrator.RoleEntity> getFixAdminActions(Collection<ProjectsMigrator.RoleEntity> roles) {
        // The returned map is keyed by role name, not by the original keys; each role needs a
        // non-null name, and two roles with the same name make toMap throw IllegalStateException.
        return roles.stream()
                .map(roleEntity -> {
                    roleEntity.getEnvironmentActions().forEach(env -> env.setMask(removeActionsFromMask(env.getMask())));
                    // Matching ignores case, so a role named project admin also receives the
                    // actions on its role-level mask.
                    if (roleEntity.getName().equalsIgnoreCase(PROJECT_ADMIN)) {
                        roleEntity.setMask(addActionsFromMask(roleEntity.getMask()));
                    }
                    return roleEntity;
                })
                .collect(Collectors.toMap(ProjectsMigrator.RoleEntity::getName, Function.identity()));
    }

    /**
     * SneakyThrows lets checked exceptions from the update escape the lambdas in ifPresent without
     * a throws clause.
     */
    @SneakyThrows
    private void updateConfig(Connection connection, ProjectsMigrator.DbPConfig dbPConfig) {
        int res = DbMigrationUtils.executeUpdate(connection,
                "UPDATE " + CONFIGS_TABLE +
                        " SET " +
                        REVISION_COLUMN + "= ?, " +
                        MODIFIED_COLUMN + "= ?, " +
                        CONFIGURATION_COLUMN + "= ? " +
                        " WHERE " + KEY_COLUMN + " = ?",
                dbPConfig.getRevision(),
                dbPConfig.getModified(),
                dbPConfig.getConfiguration(),
                dbPConfig.key);
        // The key is matched exactly, so any row count other than one aborts the migration.
        if (res != 1) {
            throw new IllegalStateException(String.format(ERR_UPDATE_FAILED, dbPConfig.key));
        }
    }

    /**
     * ConstructorProperties lets Jackson build the entity through the package-level all-args
     * constructor by matching JSON property names to parameters in this order.
     */
    @Data
    @Builder(toBuilder = true)
    @AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({
            "name",
            "projectKey",
            "projectAdminCanManageSecurityAssets",
            "projectAdminCanIndexResources",
            "projectAdminCanAllowIgnoreRules",
            "roles",
            "details"
    })))
    public static class ProjectEntity {
        String name;
        String projectKey;
        boolean projectAdminCanManageSecurityAssets;
        boolean projectAdminCanIndexResources;
        boolean projectAdminCanAllowIgnoreRules;
        // With Singular, toBuilder starts from the existing role entries and roles(map) adds the
        // rebuilt ones; those are the same mutated objects, so the built map holds the changed
        // masks.
        @Singular
        Map<String, ProjectsMigrator.RoleEntity> roles;
        Map<String, Object> details;

        @JsonAnySetter
        void setDetail(String key, Object value) {
            if (details == null) {
                details = new LinkedHashMap<>();
            }
            details.put(key, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getDetails() {
            return details;
        }
    }
}
