/*
 * Grants the release-application-version action to every role whose actions already include
 * promote-application-version, in three stores. The global roles JSON and each project JSON in
 * access_platform_config are parsed, and their environment actions are changed on the parsed
 * entities and written back through ProjectsMigrator.updateDbConfig. Then each role in
 * access_roles has its environment-action rows loaded, rebuilt with the new bit, and saved through
 * ProjectsMigratorBitSet. Bits are only ever added, never cleared.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.annotation.Nonnull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AbstractV7_1170_0_0__AddApplicationVersionReleaseAction extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";

    private static final String CONFIGS_TABLE = "access_platform_config";
    /**
     * String.format puts the key inside a quoted SQL literal.
     */
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + " WHERE config_key = '%s'";

    /**
     * The % here is a SQL LIKE wildcard, so the pattern matches keys such as
     * "projects.alpha.configuration". Passed as a format argument, it is not read as a format
     * specifier.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + "  WHERE config_key LIKE '%s' ";

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();

        // Runs only when the global roles row exists; otherwise this step is skipped.
        ProjectsMigrator.getSingleDbConfiguration(connection, String.format(CONFIG_SELECT ,ROLES_KEY_NAME))
                .ifPresent(dbConfig -> addReleaseApplicationVersionActionToDefaultRole(dbConfig, connection));

        ProjectsMigrator.getDbConfiguration(connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME))
                .forEach(dbConfig -> addReleaseApplicationVersionActionToProject(dbConfig, connection));

        addReleaseApplicationVersionActionToV2Roles(connection);
    }

    private void addReleaseApplicationVersionActionToV2Roles(Connection connection) throws SQLException {
        List<Long> roleIds = getAllRoleIds(connection);

        for (Long roleId : roleIds) {
            // Roles with no environment-action rows are skipped, so they cause no write.
            List<ProjectsMigratorBitSet.DbEnvironmentActions> envActions = ProjectsMigratorBitSet.getEnvironmentActionsForRoleBitSet(connection, roleId);
            if (envActions.isEmpty()) continue;

            List<ProjectsMigratorBitSet.DbEnvironmentActions> updatedEnvActions = updateRoleEntityActionsV2(envActions);
            ProjectsMigratorBitSet.updateEnvironmentActionsForRoleBitSet(connection, updatedEnvActions);
        }
    }

    /**
     * Returns the ids of all roles in every project, since the bit-set rows are updated role by
     * role.
     */
    private List<Long> getAllRoleIds(Connection connection) throws SQLException {
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT id FROM access_roles");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) ids.add(rs.getLong("id"));
        }
        return ids;
    }

    private void addReleaseApplicationVersionActionToProject(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {

        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        // Optional.of needs a non-null parse result. The filter then skips projects with no roles
        // map, so they get no write.
        Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class))
                .filter(projectEntity -> null != projectEntity.getRoles())
                .ifPresent(projectEntity -> {
                    // Only the role values are changed; the map keys stay the same, and the whole
                    // entity is written back once.
                    projectEntity.getRoles().forEach((key, value) -> updateRoleEntityActionsV1(value));
                    ProjectsMigrator.updateDbConfig(dbConfig, connection, projectEntity);
                });
    }

    private void addReleaseApplicationVersionActionToDefaultRole(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);

        Optional.of(jsonUtils.readValue(configuration, RolesEntity.class))
                .filter(roleEntity -> null != roleEntity.getRoles())
                .ifPresent(roleEntity -> {
                    roleEntity.getRoles().forEach(this::updateRoleEntityActionsV1);
                    ProjectsMigrator.updateDbConfig(dbConfig, connection, roleEntity);
                });
    }

    /**
     * Skips roles with no environment actions and actions whose bit set is null. When the promote
     * bit is set, the release bit is turned on; otherwise the action is left as it was.
     */
    private void updateRoleEntityActionsV1(RoleEntity entity) {
        if (null == entity.getEnvironmentActions()) {
            return;
        }
        entity.getEnvironmentActions().forEach(action -> {
            if (null != action.getBitSetActions() && BitSetUtils.isActionSet(action.getBitSetActions(), RoleActions.PROMOTE_APPLICATION_VERSION)) {
                action.setBitSetActions(RoleActions.RELEASE_APPLICATION_VERSION, true);
            }
        });
    }

    /**
     * A null bit set becomes an empty one, so every returned record carries a non-null bit set.
     * The builder copies each record's other fields unchanged.
     */
    @Nonnull
    private List<ProjectsMigratorBitSet.DbEnvironmentActions> updateRoleEntityActionsV2(List<ProjectsMigratorBitSet.DbEnvironmentActions> envActions){
        return envActions.stream().map(
                dbEnvironmentActions -> {
                    BitSet bitSetAction = dbEnvironmentActions.bitSetActions();
                    if (null == bitSetAction) {
                        bitSetAction = new BitSet();
                    }
                    if (BitSetUtils.isActionSet(bitSetAction, RoleActions.PROMOTE_APPLICATION_VERSION)) {
                        // BitSet indexes are int, so the action's bit position is cast before
                        // setting it.
                        bitSetAction.set((int) RoleActions.RELEASE_APPLICATION_VERSION.getBitPosition());
                    }
                    return dbEnvironmentActions.toBuilder()
                            .bitSetActions(bitSetAction)
                            .build();
                }
        ).toList();
    }
}
