/*
 * Flyway Java migration that moves four security actions out of the Project Admin role's role-wide
 * mask. migrate first rewrites the single global roles row, then every per-project configuration
 * row, both over the Flyway-supplied connection. Each row's UTF-8 JSON is parsed into RolesEntity
 * or ProjectEntity, edited in place, serialized back, and saved through updateConfig with a bumped
 * revision and fresh modified time. In projects the actions are granted on each environment entry
 * and cleared from the mask. The global role instead receives the canned environment actions.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.validation.constraints.NotNull;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.Singular;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.DbPConfig;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.RoleEntity;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.RolesEntity;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.StorageQuotaEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Optional.ofNullable;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.CannedRoles.PROJECT_ADMIN;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.updateConfig;

@Slf4j
public class AbstractV7_19_0_1__RemoveXrayAdminPrivileges extends BaseJavaMigration {

    /**
     * Shared JSON mapper used both to parse each stored configuration blob and to serialize the
     * edited entity back before it is saved.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";


    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * String.format splices the key between the quotes, so CONFIG_SELECT matches exactly one
     * config_key value.
     */
    private static final String WHERE_CLAUSE = " WHERE config_key = '%s'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;

    /**
     * Used as a LIKE pattern, where % matches any run of characters, e.g.
     * projects.abc.configuration; String.format inserts this argument verbatim, so its % is not
     * read as a format specifier.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";

    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + "  WHERE " + KEY_COLUMN + " LIKE '%s' ";

    /**
     * These four actions are cleared from the Project Admin mask in both the global and
     * per-project edits.
     */
    public static final List<RoleActions> xrayActionsToConvert =
            List.of(RoleActions.REPORTS_SECURITY, RoleActions.WATCHES_SECURITY, RoleActions.POLICIES_SECURITY, RoleActions.RULES_SECURITY);


    @Override
    public void migrate(Context context) throws Exception {
        log.info("Convert global roles");
        Connection connection = context.getConnection();

        // The global roles row is handled before the project rows.
        editProjectAdminRole(connection);
        editProject(connection);
    }

    private void editProjectAdminRole(Connection connection) throws SQLException {
        getDbConfiguration(connection, String.format(CONFIG_SELECT, ROLES_KEY_NAME))
                .ifPresent(dbConfig -> {
                    String configuration = getConfigurationAsString(dbConfig);
                    Optional<RolesEntity> optionalRolesEntity = Optional.of(jsonUtils.readValue(configuration, RolesEntity.class))
                            .map(rolesEntity -> {
                                editProjectAdminRole(rolesEntity);
                                return rolesEntity;
                            });

                    optionalRolesEntity.ifPresentOrElse(rolesEntity -> {
                        String config = jsonUtils.writeValueAsString(rolesEntity);
                        dbConfig.setConfiguration(config.getBytes(UTF_8));
                        // Revision grows by one from the value read, e.g. 4 becomes 5, and
                        // modified takes current epoch millis before the row is written under the
                        // same key.
                        dbConfig.setRevision(dbConfig.getRevision() + 1L);
                        dbConfig.setModified(ClockUtils.epochMillis());
                        updateConfig(connection, dbConfig, ROLES_KEY_NAME);
                    }, () -> log.info("Roles not persisted, nothing to migrate"));
                });
    }

    /**
     * Matches by the role's name field and uses only the first match. An existing Project Admin
     * gets the canned environment actions and loses the four actions from its mask. Otherwise a
     * freshly built canned role is appended, so the roles list must accept additions.
     */
    public static void editProjectAdminRole(RolesEntity rolesEntity) {
        rolesEntity.getRoles()
                .stream()
                .filter(roleEntity -> roleEntity.getName().equals("Project Admin"))
                .findFirst()
                .ifPresentOrElse(roleEntity -> {
                            roleEntity.setEnvironmentActions(PROJECT_ADMIN.getEnvironmentActions());
                            xrayActionsToConvert.forEach(action -> roleEntity.setAction(action, false));
                        },
                        () -> rolesEntity.getRoles().add(getProjectAdminRole()));
    }

    /**
     * Every row returned by the LIKE query is read, so each project config is rewritten per run.
     */
    private void editProject(Connection connection) throws SQLException {
        ProjectsMigrator.getDbConfiguration(connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME))
                .forEach(dbConfig -> {
                    String configuration = getConfigurationAsString(dbConfig);
                    // Rows whose JSON reads as null are skipped. Every other row is rewritten and
                    // saved.
                    ofNullable(jsonUtils.readValue(configuration, ProjectEntity.class))
                            .ifPresent(projectEntity -> {
                                RoleEntity adminRole = getConvertedProjectAdmin(projectEntity);
                                // put stores the converted role under the "Project Admin" key,
                                // replacing any entry already held there, so the roles map must
                                // accept writes.
                                projectEntity.getRoles().put("Project Admin", adminRole);

                                String config = jsonUtils.writeValueAsString(projectEntity);
                                dbConfig.setConfiguration(config.getBytes(UTF_8));
                                dbConfig.setRevision(dbConfig.getRevision() + 1L);
                                dbConfig.setModified(ClockUtils.epochMillis());
                                updateConfig(connection, dbConfig, dbConfig.getKey());
                            });
                });
    }

    /**
     * Searches all map values by role name, not by key. orElse builds the canned fallback on every
     * call, but it is used only when no role matches.
     */
    private RoleEntity getConvertedProjectAdmin(ProjectEntity projectEntity) {
        RoleEntity adminRole = projectEntity.getRoles()
                .values()
                .stream()
                .filter(roleEntity -> roleEntity.getName().equals("Project Admin"))
                .findFirst()
                .orElse(getProjectAdminRole());

        // The two calls touch different data: the first grants the actions on each environment
        // entry, the second clears them from the mask. Their order does not matter.
        addXrayRoleAction(adminRole);
        removeXrayActionFromMask(adminRole);

        return adminRole;
    }

    private void removeXrayActionFromMask(RoleEntity roleEntity) {
        xrayActionsToConvert.forEach(action -> roleEntity.setAction(action, false));

    }

    private void addXrayRoleAction(RoleEntity roleEntity) {
        // A role with no environment entries gets no grants here but still loses the actions from
        // its mask.
        roleEntity.getEnvironmentActions()
                .forEach(env -> xrayActionsToConvert.forEach(action -> env.setAction(action, true)));
    }

    @NotNull
    private String getConfigurationAsString(DbPConfig dbConfig) {
        // Decodes the stored bytes as UTF-8, the same encoding used when edited JSON is written
        // back.
        return IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
    }

    /**
     * Reads only the first result row, and no row yields empty. modified is left unset because
     * callers set it before saving. try-with-resources closes the statement and result set but not
     * the connection.
     */
    private Optional<DbPConfig> getDbConfiguration(Connection connection, String sql) throws SQLException {

        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {

            if (!resultSet.next()) {
                return Optional.empty();
            }
            DbPConfig dbPConfig = DbPConfig.builder()
                    .key(resultSet.getString(KEY_COLUMN))
                    .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                    .revision(resultSet.getLong(REVISION_COLUMN))
                    .created(resultSet.getLong(CREATED_COLUMN))
                    .build();

            return Optional.of(dbPConfig);

        }
    }

    /**
     * Builds a Project Admin from the bootstrap canned role's name, description, type and mask,
     * and takes its environment actions from ProjectsMigrator's canned PROJECT_ADMIN.
     */
    private static RoleEntity getProjectAdminRole() {
        return RoleEntity.builder()
                .name(CannedRoles.PROJECT_ADMIN.getName())
                .description(CannedRoles.PROJECT_ADMIN.getDescription())
                .type(CannedRoles.PROJECT_ADMIN.getType())
                .environmentActions(PROJECT_ADMIN.getEnvironmentActions())
                .mask(CannedRoles.PROJECT_ADMIN.getMask())
                .build();
    }

    @Setter
    @Getter
    @EqualsAndHashCode
    @ToString
    @Builder
    public static class ProjectEntity {
        String name;
        String description;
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
        boolean projectAdminCanIndexResources;
        long storageQuotaBytes;
        StorageQuotaEntity storageQuota;
        String projectKey;
    }
}
