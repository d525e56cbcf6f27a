/*
 * Grants AppTrust policy permissions to built-in roles in the global roles JSON, in every
 * per-project JSON config, and in the bitset rows of the role tables, in that order. Roles named
 * Release Manager, Developer, Contributor or Viewer gain READ_APPTRUST_POLICY. Project Admin,
 * AppTrust Manager and Security Manager gain read, create and delete. Permissions are only granted
 * here, none are removed, and any other role name is left unchanged. The table path loads only the
 * seven listed role names rather than every row of access_roles.
 */
package org.jalrenor.access.server.db.migration;

import static org.jalrenor.access.server.service.projects.RoleActions.*;

import jakarta.annotation.Nonnull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AbstractV7_1153_6_0__AddAppTrustPolicyRoleActions extends BaseJavaMigration {
    /**
     * Shared JSON mapper for reading the stored configuration strings.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + " WHERE config_key = '%s'";
    /**
     * The % is an SQL LIKE wildcard, passed to String.format as an argument so that it stays in
     * the query.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + "  WHERE config_key LIKE '%s' ";

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        // If the global roles key has no row, this store is skipped and the later steps still run.
        Optional<ProjectsMigrator.DbPConfig> dbConfig = ProjectsMigrator.getSingleDbConfiguration(connection, String.format(CONFIG_SELECT, ROLES_KEY_NAME));
        dbConfig.ifPresent(config -> addAppTrustPolicyActionsToDefaultRole(config, connection));

        Collection<ProjectsMigrator.DbPConfig> projectsConfig = ProjectsMigrator.getDbConfiguration(connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME));
        projectsConfig.forEach(config -> addAppTrustPolicyActionsToProject(config, connection));

        addAppTrustPolicyActionsToV2Roles(connection);
    }

    private void addAppTrustPolicyActionsToV2Roles(Connection connection) throws SQLException {
        // Uses the post-rename name AppTrust Manager, not Application Admin. This list must match
        // the names in both switches below, or the listed roles get no new bits.
        List<String> roleNames = List.of(
                "Release Manager",
                "Contributor",
                "Developer",
                "Viewer",
                "Security Manager",
                "AppTrust Manager",
                "Project Admin"
        );
        // Roles that are not returned by this lookup are not touched. If none match, the loop does
        // nothing.
        List<ProjectsMigratorBitSet.DbRole> roles = ProjectsMigratorBitSet.getRolesByName(connection, roleNames);
        for (ProjectsMigratorBitSet.DbRole role : roles) {
            List<ProjectsMigratorBitSet.DbEnvironmentActions> envActions = ProjectsMigratorBitSet.getEnvironmentActionsForRoleBitSet(connection, role.id());
            // A role without environment-action rows is logged and skipped rather than saved as an
            // empty list.
            if (envActions.isEmpty()) {
                log.warn("Role with id {} has no environment actions. Skipping apptrust  update for Projects V2 roles.", role.id());
                continue;
            }
            List<ProjectsMigratorBitSet.DbEnvironmentActions> updatedEnvActions = updateRoleEntityActionsV2(role, envActions);
            ProjectsMigratorBitSet.updateEnvironmentActionsForRoleBitSet(connection, updatedEnvActions);
        }
    }


    private void addAppTrustPolicyActionsToProject(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null)
                .ifPresent(projectEntity -> {
                    // The config is saved back even when no role name matched. Optional.of throws
                    // if readValue returns null.
                    projectEntity.getRoles().forEach((key, value) -> {updateRoleEntityActionsV1(value);});
                    ProjectsMigrator.updateDbConfig(dbConfig, connection, projectEntity);
                });
    }

    private void addAppTrustPolicyActionsToDefaultRole(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional.of(jsonUtils.readValue(configuration, RolesEntity.class))
                .filter(roleEntity -> roleEntity.getRoles() != null)
                .ifPresent(roleEntity -> {
                    // Global roles are a collection rather than a map, so each RoleEntity is
                    // passed straight to the V1 updater.
                    roleEntity.getRoles().forEach(this::updateRoleEntityActionsV1);
                    ProjectsMigrator.updateDbConfig(dbConfig, connection, roleEntity);
                });
    }

    /**
     * Arrow cases do not fall through, so each role gets exactly one branch. Names match exactly,
     * and a null name throws NullPointerException from the String switch. Example: Viewer gets
     * only READ_APPTRUST_POLICY on each environment action, while Security Manager gets all three
     * policy actions.
     */
    private void updateRoleEntityActionsV1(RoleEntity entity) {
        String roleName = entity.getName();
        switch (roleName) {
            case "Release Manager", "Developer", "Contributor", "Viewer" -> entity.getEnvironmentActions().forEach(action -> action.setBitSetActions(READ_APPTRUST_POLICY, true));
            case "Project Admin", "AppTrust Manager", "Security Manager" -> entity.getEnvironmentActions().forEach(action -> {
                action.setBitSetActions(READ_APPTRUST_POLICY, true);
                action.setBitSetActions(CREATE_APPTRUST_POLICY, true);
                action.setBitSetActions(DELETE_APPTRUST_POLICY, true);
            });
            default -> {
                //no action needed for other roles
            }
        }
    }

    /**
     * Returns one rebuilt record per input, in order. It only sets bits, so running it again on
     * the same bits leaves them unchanged. Bit positions are cast to int because BitSet indexes
     * are int.
     */
    @Nonnull
    private List<ProjectsMigratorBitSet.DbEnvironmentActions> updateRoleEntityActionsV2(ProjectsMigratorBitSet.DbRole role, List<ProjectsMigratorBitSet.DbEnvironmentActions> envActions) {
        return envActions.stream()
                .map(action -> {
                    BitSet bitSetAction = action.bitSetActions();
                    switch (role.name()) {
                        case "Release Manager", "Contributor", "Developer", "Viewer" -> bitSetAction.set((int) READ_APPTRUST_POLICY.getBitPosition());
                        case "AppTrust Manager", "Project Admin", "Security Manager" -> {
                            bitSetAction.set((int) READ_APPTRUST_POLICY.getBitPosition());
                            bitSetAction.set((int) CREATE_APPTRUST_POLICY.getBitPosition());
                            bitSetAction.set((int) DELETE_APPTRUST_POLICY.getBitPosition());
                        }
                        default -> {
                            //no action needed for other roles
                        }
                    }
                    // toBuilder keeps every other field of the record and replaces only the bit
                    // set.
                    return action.toBuilder().bitSetActions(bitSetAction).build();
                })
                .toList();
    }

}
