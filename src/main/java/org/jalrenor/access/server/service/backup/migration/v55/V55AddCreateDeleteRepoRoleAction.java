/*
 * Adds the repository create/delete actions to Project Admin roles and matching boolean flags to
 * project entities in an imported JSON config. convert first rewrites the top-level roles, then
 * for each platform configuration applies the same role rewrite and computeFlags to its projects,
 * collecting the returned flag maps. Finally it passes those maps to syncProjectFlags, which hands
 * each one with a project builder to applyFlags. The JsonConfig is the only state the steps share,
 * and each step mutates it in place.
 */
package org.jalrenor.access.server.service.backup.migration.v55;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.service.backup.migration.PlatformConfigMigrationUtils;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.utils.BitSetUtils;

/**
 * Add 7 new Project Admin repository action flags as part of v2 migration:
 * createLocalRepository, deleteLocalRepository, createVirtualRepository, deleteVirtualRepository,
 * manageRemoteRepository, createRemoteRepository, deleteRemoteRepository.
 *
 * <p>{@code manageRemoteRepository} keeps its existing value or, when absent, is taken from whether the
 * Project Admin role has the remote-repo resource action; it seeds the create/delete remote-repo flags.
 * The local/virtual flags are seeded from the V1 {@code projectAdminCanManageResources} value.
 */
public class V55AddCreateDeleteRepoRoleAction implements JsonConfigConverter {

    /**
     * The seven flag keys that computeFlags copies into its returned map, and therefore the only
     * keys applyFlags can ever receive from it.
     */
    private static final List<String> PROJECT_ADMIN_REPO_FLAGS = List.of(
            "projectAdminCanManageRemoteRepository",
            "projectAdminCanCreateLocalRepository",
            "projectAdminCanDeleteLocalRepository",
            "projectAdminCanCreateVirtualRepository",
            "projectAdminCanDeleteVirtualRepository",
            "projectAdminCanCreateRemoteRepository",
            "projectAdminCanDeleteRemoteRepository"
    );

    @Override
    public void convert(JsonConfig config) {
        // Rewrites the bitSetActions of the top-level roles with migrateRole.
        PlatformConfigMigrationUtils.processRoles(config, this::migrateRole);

        // Runs the same role rewrite inside each platform configuration and gathers the
        // per-project flag maps that computeFlags returns.
        Map<String, Map<String, Object>> flagsByProjectKey =
                PlatformConfigMigrationUtils.processPlatformConfigurations(config,
                        pc -> PlatformConfigMigrationUtils.processProjectPlatformConfig(pc, this::migrateRole, this::computeFlags));

        // Feeds each collected flag map to applyFlags so the project models carry the same values
        // that were written into the project entities.
        PlatformConfigMigrationUtils.syncProjectFlags(config, flagsByProjectKey, V55AddCreateDeleteRepoRoleAction::applyFlags);
    }

    /**
     * Grants the new bitset actions to the Project Admin role:
     * <ul>
     *   <li>{@code MANAGE_RESOURCES} → grants {@code CREATE/DELETE_LOCAL/VIRTUAL_REPO}</li>
     *   <li>{@code MANAGE_REMOTE_REPOSITORY_RESOURCE} → grants {@code CREATE/DELETE_REMOTE_REPO}</li>
     * </ul>
     */
    private void migrateRole(Map<String, Object> role) {
        String roleName = (String) role.get("name");
        // A role with no name is left unchanged.
        if (roleName == null) {
            return;
        }
        // Only roles named exactly Project Admin are changed; all others keep their bitset as is.
        if ("Project Admin".equals(roleName)) {
            String existingBitSetActions = (String) role.get("bitSetActions");
            BitSet bitSetActions = BitSetUtils.fromBase64StringToBitSet(existingBitSetActions);
            // Bits are only added, never cleared. A role holding MANAGE_RESOURCES gains all four
            // local and virtual create/delete actions; a role without it gains none of them.
            if (BitSetUtils.isActionSet(bitSetActions, RoleActions.MANAGE_RESOURCES)) {
                BitSetUtils.addAction(bitSetActions, RoleActions.CREATE_LOCAL_REPO);
                BitSetUtils.addAction(bitSetActions, RoleActions.DELETE_LOCAL_REPO);
                BitSetUtils.addAction(bitSetActions, RoleActions.CREATE_VIRTUAL_REPO);
                BitSetUtils.addAction(bitSetActions, RoleActions.DELETE_VIRTUAL_REPO);
            }
            // Checked independently of the first branch, so a role with only the remote resource
            // action gains just the two remote actions.
            if (BitSetUtils.isActionSet(bitSetActions, RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE)) {
                BitSetUtils.addAction(bitSetActions, RoleActions.CREATE_REMOTE_REPO);
                BitSetUtils.addAction(bitSetActions, RoleActions.DELETE_REMOTE_REPO);
            }
            // The decoded BitSet is a separate object, so the change only takes effect once it is
            // encoded back into the role.
            role.put("bitSetActions", BitSetUtils.toBase64String(bitSetActions));
        }
    }

    private Map<String, Object> computeFlags(Map<String, Object> projectEntity, Object rolesObj) {
        // A missing V1 value counts as false, so the four local and virtual flags below default to
        // off.
        boolean canManageResources = PlatformConfigMigrationUtils.asBoolean(projectEntity.get("projectAdminCanManageResources"), false);
        // An explicit value wins over the role check. For example, a stored false stays false even
        // if the Project Admin role holds the remote resource action, and an absent value becomes
        // true only if the role holds it.
        boolean canManageRemoteRepo = PlatformConfigMigrationUtils.asBoolean(
                projectEntity.get("projectAdminCanManageRemoteRepository"),
                PlatformConfigMigrationUtils.hasProjectAdminRoleAction(rolesObj, RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE));
        // Stores the resolved value so the entity carries it even when it was absent before.
        projectEntity.put("projectAdminCanManageRemoteRepository", canManageRemoteRepo);

        projectEntity.put("projectAdminCanCreateLocalRepository", canManageResources);
        projectEntity.put("projectAdminCanDeleteLocalRepository", canManageResources);
        projectEntity.put("projectAdminCanCreateVirtualRepository", canManageResources);
        projectEntity.put("projectAdminCanDeleteVirtualRepository", canManageResources);
        projectEntity.put("projectAdminCanCreateRemoteRepository", canManageRemoteRepo);
        projectEntity.put("projectAdminCanDeleteRemoteRepository", canManageRemoteRepo);

        // All seven keys were just put on the entity, so every entry here comes from the entity
        // and the false default is never used.
        Map<String, Object> flags = new HashMap<>();
        for (String flag : PROJECT_ADMIN_REPO_FLAGS) {
            flags.put(flag, projectEntity.getOrDefault(flag, false));
        }
        return flags;
    }

    /**
     * Each builder setter is called only when its key is present; absent keys leave the builder's
     * current value.
     */
    private static void applyFlags(ProjectModel.ProjectModelBuilder builder, Map<String, Object> flags) {
        if (flags.containsKey("projectAdminCanCreateLocalRepository")) {
            builder.projectAdminCanCreateLocalRepository((Boolean) flags.get("projectAdminCanCreateLocalRepository"));
        }
        if (flags.containsKey("projectAdminCanDeleteLocalRepository")) {
            builder.projectAdminCanDeleteLocalRepository((Boolean) flags.get("projectAdminCanDeleteLocalRepository"));
        }
        if (flags.containsKey("projectAdminCanCreateVirtualRepository")) {
            builder.projectAdminCanCreateVirtualRepository((Boolean) flags.get("projectAdminCanCreateVirtualRepository"));
        }
        if (flags.containsKey("projectAdminCanDeleteVirtualRepository")) {
            builder.projectAdminCanDeleteVirtualRepository((Boolean) flags.get("projectAdminCanDeleteVirtualRepository"));
        }
        if (flags.containsKey("projectAdminCanManageRemoteRepository")) {
            builder.projectAdminCanManageRemoteRepository((Boolean) flags.get("projectAdminCanManageRemoteRepository"));
        }
        if (flags.containsKey("projectAdminCanCreateRemoteRepository")) {
            builder.projectAdminCanCreateRemoteRepository((Boolean) flags.get("projectAdminCanCreateRemoteRepository"));
        }
        if (flags.containsKey("projectAdminCanDeleteRemoteRepository")) {
            builder.projectAdminCanDeleteRemoteRepository((Boolean) flags.get("projectAdminCanDeleteRemoteRepository"));
        }
    }
}
