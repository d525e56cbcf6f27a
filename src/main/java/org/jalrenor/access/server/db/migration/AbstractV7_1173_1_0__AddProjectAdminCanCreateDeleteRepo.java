/*
 * A Flyway Java migration that gives Project Admin roles create and delete repository actions,
 * both inside the JSON project configurations stored in access_platform_config and in the
 * access_roles table. migrate first rewrites every matching project configuration through
 * ProjectsMigrator, then updates the access_roles rows. Both paths pass the role's BitSet to
 * updateBitSetActions, which derives the new actions from two existing ones: MANAGE_RESOURCES
 * yields the local and virtual repo actions, and MANAGE_REMOTE_REPOSITORY_RESOURCE yields the
 * remote ones.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.JsonUtils;

/**
 * Migrates existing projects to add project admin can create/delete repo privileges
 * by adding actions to the v2 roles table
 * and the Project Bitset configuration.
 */
@Slf4j
public class AbstractV7_1173_1_0__AddProjectAdminCanCreateDeleteRepo extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    /**
     * After String.format the query ends in config_key LIKE 'projects.%.configuration', where % is
     * the SQL wildcard, so a key such as projects.abc.configuration matches.
     */
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + " " +
            " WHERE config_key LIKE '%s' ";

    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        Set<ProjectsMigrator.DbPConfig> projectConfigs = ProjectsMigrator.getDbConfiguration(connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME));
        // The lambda cannot throw checked exceptions, which is why
        // addProjectAdminCanCreateDeleteRepo declares none; configurations are processed before
        // the role rows.
        projectConfigs.forEach(dbConfig ->
                addProjectAdminCanCreateDeleteRepo(dbConfig, connection));

        addProjectAdminCanCreateDeleteRepoToV2Roles(connection);
    }

    private void addProjectAdminCanCreateDeleteRepoToV2Roles(Connection connection) throws SQLException {
        String selectSql = "SELECT id, bit_set_actions FROM access_roles WHERE name = ?";
        String updateSql = "UPDATE access_roles SET bit_set_actions = ? WHERE id = ?";

        try (PreparedStatement selectStmt = connection.prepareStatement(selectSql);
             PreparedStatement updateStmt = connection.prepareStatement(updateSql)) {
            // Matches only roles named exactly "Project Admin", the same name
            // updateRoleEntityActionsV1 checks in the JSON roles.
            selectStmt.setString(1, "Project Admin");

            ResultSet rs = selectStmt.executeQuery();
            int migratedCount = 0;

            while (rs.next()) {
                long id = rs.getLong("id");
                String existingBitSetActions = rs.getString("bit_set_actions");

                BitSet bitSetActions = BitSetUtils.fromBase64StringToBitSet(existingBitSetActions);
                // Nothing to do if neither of the project
                // admin privileges is set.
                if (!BitSetUtils.isActionSet(bitSetActions, RoleActions.MANAGE_RESOURCES) &&
                        !BitSetUtils.isActionSet(bitSetActions, RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE)) {
                    log.debug("Migration NA for access_roles record: id={}, bitSetActions={}",
                            id, bitSetActions);
                    continue;
                }
                // Mutates bitSetActions in place; the same object is then re-encoded to Base64 and
                // written back by id.
                updateBitSetActions(bitSetActions);

                updateStmt.setString(1, BitSetUtils.toBase64String(bitSetActions));
                updateStmt.setLong(2, id);
                updateStmt.executeUpdate();
                migratedCount++;
                log.debug("Migrated access_roles record: id={}, bitSetActions={}",
                        id, bitSetActions);
            }
            log.info("Migrated {} access_roles records to include project admin can create/delete repo", migratedCount);
        }
    }

    /**
     * Adds create/delete repo permissions to existing bit set actions.
     * @param bitSetActions Existing bit set actions
     */
    private void updateBitSetActions(BitSet bitSetActions) {
        // The two checks are independent. For example, a role with MANAGE_RESOURCES but without
        // MANAGE_REMOTE_REPOSITORY_RESOURCE gains the four local and virtual actions and no remote
        // ones.
        if (BitSetUtils.isActionSet(bitSetActions, RoleActions.MANAGE_RESOURCES)) {
            BitSetUtils.addAction(bitSetActions, RoleActions.CREATE_LOCAL_REPO);
            BitSetUtils.addAction(bitSetActions, RoleActions.DELETE_LOCAL_REPO);
            BitSetUtils.addAction(bitSetActions, RoleActions.CREATE_VIRTUAL_REPO);
            BitSetUtils.addAction(bitSetActions, RoleActions.DELETE_VIRTUAL_REPO);
        }

        if (BitSetUtils.isActionSet(bitSetActions, RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE)) {
            BitSetUtils.addAction(bitSetActions, RoleActions.CREATE_REMOTE_REPO);
            BitSetUtils.addAction(bitSetActions, RoleActions.DELETE_REMOTE_REPO);
        }
    }

    private void addProjectAdminCanCreateDeleteRepo(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        // Configurations whose roles map is null are skipped entirely, so neither their roles nor
        // the six repository flags below are written back.
        Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null)
                .ifPresent(pe -> {
                    pe.getRoles().forEach((key, value) -> updateRoleEntityActionsV1(value));
                    // Each flag is overwritten with the value of its source flag, not just
                    // switched on. For example, canManageResources true with
                    // canManageRemoteRepository false sets the four local and virtual flags to
                    // true and both remote flags to false.
                    pe.setProjectAdminCanCreateLocalRepository(pe.isProjectAdminCanManageResources());
                    pe.setProjectAdminCanDeleteLocalRepository(pe.isProjectAdminCanManageResources());
                    pe.setProjectAdminCanCreateVirtualRepository(pe.isProjectAdminCanManageResources());
                    pe.setProjectAdminCanDeleteVirtualRepository(pe.isProjectAdminCanManageResources());
                    pe.setProjectAdminCanCreateRemoteRepository(pe.isProjectAdminCanManageRemoteRepository());
                    pe.setProjectAdminCanDeleteRemoteRepository(pe.isProjectAdminCanManageRemoteRepository());
                    // Writes the whole modified entity back to its config row.
                    ProjectsMigrator.updateDbConfig(dbConfig, connection, pe);
                });
    }

    private void updateRoleEntityActionsV1(RoleEntity entity) {
        String roleName = entity.getName();
        if ("Project Admin".equals(roleName)) {
            // The BitSet returned by the getter is changed in place by updateBitSetActions and
            // then set back on the entity.
            BitSet existingBitSetActions = entity.getBitSetActions();
            updateBitSetActions(existingBitSetActions);
            entity.setBitSetActions(existingBitSetActions);
        }
    }

}
