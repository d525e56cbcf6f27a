/*
 * A Flyway Java migration that grants the manage-remote-repository action to Project Admin roles
 * that already hold the manage-resources action. It first rewrites every project configuration
 * JSON matched by the projects LIKE pattern. In each, it updates the Project Admin role and copies
 * the project's manage-resources flag to its remote-repository flag. It then walks every
 * access_roles row named Project Admin and applies the same bit rule to its Base64 bit set.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.DbPConfig;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.JsonUtils;

import static org.jalrenor.access.server.db.migration.ProjectsMigrator.getConfigurationAsString;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.getDbConfiguration;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.updateDbConfig;

/**
 * This migration does the following in chronological order:
 * 1. Adds the Manage Remote Repository Resources action to Project Admin roles that can manage resources
 */
@Slf4j
public class AbstractV7_1162_0_0__AddProjectAdminCanManageRemoteRepo extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    /**
     * The % is a SQL LIKE wildcard and only %s is replaced by formatted, so every key of the form
     * projects.<something>.configuration is selected.
     */
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + "  WHERE config_key LIKE '%s' ";

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        // add manage remote repo action to the project admin role of every project
        getDbConfiguration(connection, CONFIG_SELECT_LIKE.formatted(CONFIG_KEY_NAME))
                .forEach(dbConfig -> addProjectAdminCanManageRemoteRepo(dbConfig, connection));
        // The JSON project configurations are handled first, then the access_roles table.
        addProjectAdminCanManageRemoteRepoToV2Roles(connection);
    }

    private void addProjectAdminCanManageRemoteRepoToV2Roles(Connection connection) throws SQLException {
        String selectSql = "SELECT id, bit_set_actions FROM access_roles WHERE name = ?";
        String updateSql = "UPDATE access_roles SET bit_set_actions = ? WHERE id = ?";

        // One update statement is prepared once and rebound for each selected row.
        try (PreparedStatement selectStmt = connection.prepareStatement(selectSql);
             PreparedStatement updateStmt = connection.prepareStatement(updateSql)) {

            // All rows named Project Admin are selected, whatever project they belong to.
            selectStmt.setString(1, "Project Admin");
            ResultSet rs = selectStmt.executeQuery();

            int migratedCount = 0;
            while (rs.next()) {
                long id = rs.getLong("id");
                String existingBitSetActions = rs.getString("bit_set_actions");

                BitSet bitSetActions = BitSetUtils.fromBase64StringToBitSet(existingBitSetActions);
                // Only a role that can already manage resources gains the remote repository
                // action; a role without it keeps its bits as they were.
                if (BitSetUtils.isActionSet(bitSetActions, RoleActions.MANAGE_RESOURCES)) {
                    BitSetUtils.addAction(bitSetActions, RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE);
                }

                // Every selected row is written back and counted whether or not a bit was added,
                // so migratedCount equals the number of Project Admin rows.
                updateStmt.setString(1, BitSetUtils.toBase64String(bitSetActions));
                updateStmt.setLong(2, id);
                updateStmt.executeUpdate();

                migratedCount++;
                log.debug("Migrated access_roles record: id={}, bitSetActions={}", id, bitSetActions);
            }

            log.info("Migrated {} access_roles records to include project admin can manage remote repo",
                    migratedCount);
        }
    }

    private void addProjectAdminCanManageRemoteRepo(DbPConfig dbConfig, Connection connection) {
        String configuration = getConfigurationAsString(dbConfig);
        Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null)
                .ifPresent(projectEntity -> {
                    // Every role is passed in, but updateRoleEntityActionsV1 changes only the one
                    // named Project Admin.
                    projectEntity.getRoles().forEach((key, value) -> updateRoleEntityActionsV1(value));
                    // The new flag takes the current value of the manage-resources flag, so a
                    // project where that flag is false ends up with false here too.
                    projectEntity.setProjectAdminCanManageRemoteRepository(projectEntity.isProjectAdminCanManageResources());
                    // Written back for every project with a non-null roles map, even when no bit
                    // changed.
                    updateDbConfig(dbConfig, connection, projectEntity);
                });
    }

    private void updateRoleEntityActionsV1(RoleEntity entity) {
        String roleName = entity.getName();

        if ("Project Admin".equals(roleName)) {
            BitSet existingBitSetActions = entity.getBitSetActions();
            // The action is added to the role's own bit set object, which is then set back on the
            // entity.
            if (BitSetUtils.isActionSet(existingBitSetActions, RoleActions.MANAGE_RESOURCES)) {
                BitSetUtils.addAction(existingBitSetActions, RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE);
            }
            entity.setBitSetActions(existingBitSetActions);
        }
    }
}
