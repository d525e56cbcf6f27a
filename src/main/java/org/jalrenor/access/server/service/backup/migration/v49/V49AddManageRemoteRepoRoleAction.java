package org.jalrenor.access.server.service.backup.migration.v49;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.service.backup.migration.PlatformConfigMigrationUtils;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.utils.BitSetUtils;

/**
 * Migration to add MANAGE_REMOTE_REPOSITORY_RESOURCE to Project Admin roles that have MANAGE_RESOURCES.
 * This ensures that Project Admins can manage remote repositories when they can manage resources.
 * Also sets the projectAdminCanManageRemoteRepository flag on projects from projectAdminCanManageResources.
 */
public class V49AddManageRemoteRepoRoleAction implements JsonConfigConverter {

    private static final String PROJECT_ADMIN_MANAGE_REMOTE_REPO_FLAG = "projectAdminCanManageRemoteRepository";

    /**
     * Order matters. Roles are migrated first. Then platform configurations migrate their embedded
     * roles and compute per-project flags. Last, those flags, keyed by project key, are copied
     * onto the project builders.
     */
    @Override
    public void convert(JsonConfig config) {
        // 1. Process roles
        PlatformConfigMigrationUtils.processRoles(config, this::migrateRole);

        // 2. Process project platform configurations
        Map<String, Map<String, Object>> flagsByProjectKey = PlatformConfigMigrationUtils.processPlatformConfigurations(config,
                pc -> PlatformConfigMigrationUtils.processProjectPlatformConfig(pc,
                        this::migrateRole,
                        (projectEntity, rolesObj) -> computeFlags(projectEntity)));

        // 3. Sync flags to projects
        PlatformConfigMigrationUtils.syncProjectFlags(config, flagsByProjectKey,
                V49AddManageRemoteRepoRoleAction::applyFlags);
    }

    /**
     * Migrates a single Project Admin role by adding MANAGE_REMOTE_REPOSITORY_RESOURCE
     * if it has MANAGE_RESOURCES.
     *
     * @param role The role to migrate
     */
    private void migrateRole(Map<String, Object> role) {
        String roleName = (String) role.get("name");
        
        // Skip if role name is null
        if (roleName == null) {
            return;
        }
        
        // Only migrate Project Admin roles
        if ("Project Admin".equals(roleName)) {
            // Extract current bit set
            String existingBitSetActions = (String) role.get("bitSetActions");
            // The action is only ever added, never removed. Running the migration twice gives the
            // same result. Project Admin roles without MANAGE_RESOURCES are still re-encoded and
            // written back.
            BitSet bitSetActions = BitSetUtils.fromBase64StringToBitSet(existingBitSetActions);

            // Check if MANAGE_RESOURCES is set
            if (BitSetUtils.isActionSet(bitSetActions, RoleActions.MANAGE_RESOURCES)) {
                // Add MANAGE_REMOTE_REPOSITORY_RESOURCE action
                BitSetUtils.addAction(bitSetActions, RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE);
            }
            // Update the role with the new bit set
            role.put("bitSetActions", BitSetUtils.toBase64String(bitSetActions));
        }
    }

    /**
     * Computes the role flag values for a project based on its projectAdminCanManageResources setting.
     * This method also sets the projectAdminCanManageRemoteRepository flag on the project entity.
     *
     * @param projectEntity The entity map from the project configuration (will be modified)
     * @return A map of role flag keys to their boolean values
     */
    private Map<String, Object> computeFlags(Map<String, Object> projectEntity) {
        // A missing projectAdminCanManageResources value is treated as false.
        boolean canManageResources = PlatformConfigMigrationUtils.asBoolean(
                projectEntity.get("projectAdminCanManageResources"), false
        );
        // This overwrites any value the entity already had. A project whose resources flag is
        // false ends up with the remote-repository flag false.
        projectEntity.put(PROJECT_ADMIN_MANAGE_REMOTE_REPO_FLAG, canManageResources);
        // Process the flag
        Map<String, Object> flags = new HashMap<>();
        // Because of the put above, the key is always present, so the returned map always holds
        // exactly this one entry.
        flags.put(PROJECT_ADMIN_MANAGE_REMOTE_REPO_FLAG, projectEntity.getOrDefault(PROJECT_ADMIN_MANAGE_REMOTE_REPO_FLAG, false));
        return flags;
    }

    /**
     * Applies the role flag values from the platform configuration to the project builder.
     *
     * @param createdProject The ProjectModel.ProjectModelBuilder to update
     * @param flags          The map of role flag keys to their boolean values
     */
    private static void applyFlags(ProjectModel.ProjectModelBuilder createdProject,
            Map<String, Object> flags) {
        // Apply the flag if it was set
        if (flags.containsKey(PROJECT_ADMIN_MANAGE_REMOTE_REPO_FLAG)) {
            // The value stored by computeFlags is a boolean, so the cast holds for flags produced
            // here.
            createdProject.projectAdminCanManageRemoteRepository((Boolean) flags.get(PROJECT_ADMIN_MANAGE_REMOTE_REPO_FLAG));
        }
    }
}
