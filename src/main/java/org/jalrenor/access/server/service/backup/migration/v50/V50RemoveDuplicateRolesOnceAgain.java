package org.jalrenor.access.server.service.backup.migration.v50;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.utils.BitSetUtils;

/**
 * Migration to remove project duplicates of global roles once again.
 * <p>
 * Project-specific roles that share a name with a global role are removed, their
 * environment actions are merged into the global role, and memberships now refer
 * to the global role.
 */
@Slf4j
public class V50RemoveDuplicateRolesOnceAgain implements JsonConfigConverter {

    /**
     * Environment actions are merged and memberships rewritten before roles are removed, because
     * both read the duplicate roles' own data.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void convert(JsonConfig config) {
        // Get all roles from the configuration
        List<Map<String, Object>> roles = (List<Map<String, Object>>) config.get("roles");
        if (roles == null || roles.isEmpty()) {
            return;
        }
        
        // Create a mutable copy of the roles list
        roles = new ArrayList<>(roles);

        // Get global roles (roles with projectKey = "default")
        Map<String, Map<String, Object>> globalRolesMap = getGlobalRolesMap(roles);

        // Without any "default" role nothing counts as a duplicate, and roles and memberships stay
        // as they are.
        if (globalRolesMap.isEmpty()) {
            return; // No global roles to check against
        }

        // Track which roles were removed for updating memberships
        Set<String> duplicateRoleKeys = new HashSet<>();

        // Find all project-specific roles that have the same name as global roles
        // Exclude the "Project Admin" role
        List<Map<String, Object>> duplicateRoles = roles.stream()
            .filter(role -> !"default".equals(role.get("projectKey"))) // project-specific roles only
            .filter(role -> !"Project Admin".equals(role.get("name"))) // exclude Project Admin role
            .filter(role -> {
                String roleName = (String) role.get("name");
                return globalRolesMap.containsKey(roleName);
            })
            .toList();

        // Record duplicate role keys and merge environment actions into the global roles
        for (Map<String, Object> duplicateRole : duplicateRoles) {
            String roleName = (String) duplicateRole.get("name");
            String projectKey = (String) duplicateRole.get("projectKey");

            // Record this duplicate role key for updating memberships
            String roleKey = projectKey + ":" + roleName;
            duplicateRoleKeys.add(roleKey);

            // Merge environment actions from duplicate role to global role
            Map<String, Object> globalRole = globalRolesMap.get(roleName);
            if (globalRole != null) {
                mergeEnvironmentActions(duplicateRole, globalRole);
            }
        }

        // Update project users' role memberships
        List<Map<String, Object>> projectUsers = (List<Map<String, Object>>) config.get("project_users");
        if (projectUsers != null) {
            updateMemberRoles(projectUsers, duplicateRoleKeys);
        }

        // Update project groups' role memberships
        List<Map<String, Object>> projectGroups = (List<Map<String, Object>>) config.get("project_groups");
        if (projectGroups != null) {
            updateMemberRoles(projectGroups, duplicateRoleKeys);
        }

        // Remove the duplicate project roles
        roles.removeIf(role -> !("default".equals(role.get("projectKey"))) 
            && !"Project Admin".equals(role.get("name")) // don't remove Project Admin role
            && globalRolesMap.containsKey(role.get("name")));

        config.set("roles", roles);
    }

    private void updateMemberRoles(List<Map<String, Object>> members, Set<String> duplicateRoleKeys) {
        for (Map<String, Object> member : members) {
            String projectKey = (String) member.get("projectKey");
            String name = (String) member.get("name");
            List<String> memberRoles = (List<String>) member.get("roles");

            if (memberRoles == null || memberRoles.isEmpty()) {
                continue;
            }

            // For each role that references a duplicate, change the reference to the global role
            List<String> updatedRoles = getUpdatedRoles(name, memberRoles, projectKey, duplicateRoleKeys);

            // Update the member's roles
            member.put("roles", updatedRoles);
        }
    }

    /**
     * Member role lists hold bare names, and the global role has the same name, so every name is
     * kept. The only effect is dropping repeats while keeping first-occurrence order, e.g.
     * ["A","B","A"] becomes ["A","B"].
     */
    private List<String> getUpdatedRoles(String name, List<String> memberRoles, String projectKey, Set<String> duplicateRoleKeys) {
        Set<String> addedRoles = new HashSet<>();
        List<String> updatedRoles = new ArrayList<>();

        for (String roleName : memberRoles) {
            String roleKey = projectKey + ":" + roleName;

            // If this role was a duplicate, it now refers to the global role of the same name
            if (duplicateRoleKeys.contains(roleKey)) {
                // Add the role with the same name (now referring to global role)
                if (!addedRoles.contains(roleName)) {
                    updatedRoles.add(roleName);
                    addedRoles.add(roleName);
                    log.debug("Member '{}' in project '{}': role '{}' will now reference global role", name, projectKey, roleName);
                }
            } else {
                // Keep the role as is (it's not a duplicate)
                if (!addedRoles.contains(roleName)) {
                    updatedRoles.add(roleName);
                    addedRoles.add(roleName);
                }
            }
        }
        return updatedRoles;
    }


    /**
     * Creates a map of global roles by name for quick lookup.
     */
    private Map<String, Map<String, Object>> getGlobalRolesMap(List<Map<String, Object>> roles) {
        // If several global roles share a name, the first in list order is kept. Only that one
        // receives merged environment actions.
        return roles.stream()
            .filter(role -> "default".equals(role.get("projectKey")))
            .collect(Collectors.toMap(
                role -> (String) role.get("name"),
                role -> role,
                (existing, replacement) -> existing // Keep first occurrence if duplicates exist
            ));
    }

    /**
     * Merges environment-specific actions from the duplicate role into the global role.
     * If the global role doesn't have an action for an environment that the duplicate has,
     * it will be added. If it does have it, the actions will be merged using bitwise OR.
     *
     * @param duplicateRole The duplicate role being removed
     * @param globalRole    The global role to merge into
     */
    @SuppressWarnings("unchecked")
    private void mergeEnvironmentActions(Map<String, Object> duplicateRole, Map<String, Object> globalRole) {
        // Get environment actions from both roles
        List<Map<String, Object>> duplicateEnvActions = (List<Map<String, Object>>) duplicateRole.get("environmentActions");
        // The duplicate role is still removed by the caller even when nothing is merged.
        if (duplicateEnvActions == null || duplicateEnvActions.isEmpty()) {
            return; // No environment-specific actions in duplicate role
        }

        List<Map<String, Object>> globalEnvActions = (List<Map<String, Object>>) globalRole.get("environmentActions");
        if (globalEnvActions == null) {
            globalEnvActions = new ArrayList<>();
            globalRole.put("environmentActions", globalEnvActions);
        }

        // Create a map of existing global environment actions by environment ID/name
        Map<String, Map<String, Object>> globalEnvActionsMap = new HashMap<>();
        // Entries with neither id nor name are not indexed, so nothing can be merged into them.
        for (Map<String, Object> envAction : globalEnvActions) {
            String envId = getEnvironmentIdentifier(envAction);
            if (envId != null) {
                globalEnvActionsMap.put(envId, envAction);
            }
        }

        // Merge duplicate role's environment actions into global role
        for (Map<String, Object> duplicateEnvAction : duplicateEnvActions) {
            String envId = getEnvironmentIdentifier(duplicateEnvAction);
            if (envId == null) {
                continue; // Skip if we can't identify the environment
            }

            // Duplicates from several projects accumulate into the same global role. New entries
            // are indexed as they are added, so later duplicates for the same environment merge
            // into them instead of appending again.
            Map<String, Object> existingGlobalEnvAction = globalEnvActionsMap.get(envId);
            if (existingGlobalEnvAction != null) {
                // Global role already has an action for this environment - merge them
                mergePermissions(duplicateEnvAction, existingGlobalEnvAction);
                log.debug("Merged permissions for environment '{}' from duplicate role '{}' to global role", envId, duplicateRole.get("name"));
            } else {
                // Global role doesn't have an action for this environment - add it
                Map<String, Object> newEnvAction = new HashMap<>(duplicateEnvAction);
                globalEnvActions.add(newEnvAction);
                globalEnvActionsMap.put(envId, newEnvAction);
                log.debug("Merged environment action '{}' from duplicate role '{}' to global role", envId, duplicateRole.get("name"));
            }
        }
    }

    /**
     * Merges permissions from source environment action into target environment action using bitwise OR.
     * Handles both mask and bitSetActions formats.
     *
     * @param source The source environment action from the duplicate role
     * @param target The target environment action in the global role to merge into
     */
    private void mergePermissions(Map<String, Object> source, Map<String, Object> target) {
        // Merge mask field if present
        Object sourceMask = source.get("mask");
        Object targetMask = target.get("mask");

        // For example, masks 5 and 3 merge to 7. The result is stored as a long whatever numeric
        // type came in. If either value is present but not a Number, the target mask is left
        // unchanged.
        if (sourceMask instanceof Number && targetMask instanceof Number) {
            long sourceMaskValue = ((Number) sourceMask).longValue();
            long targetMaskValue = ((Number) targetMask).longValue();
            long mergedMask = sourceMaskValue | targetMaskValue;
            target.put("mask", mergedMask);
        } else if (sourceMask != null && targetMask == null) {
            // Target doesn't have mask, use source's mask
            target.put("mask", sourceMask);
        }
        // If target has mask but source doesn't, keep target's mask (no change needed)

        // Merge bitSetActions if present
        String sourceBitSetActions = (String) source.get("bitSetActions");
        String targetBitSetActions = (String) target.get("bitSetActions");

        // Bits are only ever added to the target, never cleared. A missing or empty source leaves
        // the target's bitSetActions unchanged.
        if (sourceBitSetActions != null && !sourceBitSetActions.isEmpty()) {
            // Decode both bit sets
            BitSet sourceBitSet = BitSetUtils.fromBase64StringToBitSet(sourceBitSetActions);
            BitSet targetBitSet = BitSetUtils.fromBase64StringToBitSet(targetBitSetActions);

            // Merge using bitwise OR
            targetBitSet.or(sourceBitSet);

            // Encode back to Base64 string
            String mergedBitSetActions = BitSetUtils.toBase64String(targetBitSet);
            target.put("bitSetActions", mergedBitSetActions);
        }
    }

    /**
     * Extracts an identifier for an environment action.
     * Prefers "id" if present, falls back to "name".
     *
     * @param envAction The environment action
     * @return The environment identifier, or null if not found
     */
    private String getEnvironmentIdentifier(Map<String, Object> envAction) {
        // The id is preferred over the name. Both are compared as strings, so numeric id 42 and
        // string "42" match the same environment.
        Object envId = envAction.get("id");
        if (envId != null) {
            return String.valueOf(envId);
        }

        Object envName = envAction.get("name");
        if (envName != null) {
            return String.valueOf(envName);
        }

        return null;
    }

    /**
     * Returns the names of all global roles.
     */
    @SuppressWarnings("unchecked")
    public Set<String> getGlobalRoleNames(JsonConfig config) {
        List<Map<String, Object>> roles = (List<Map<String, Object>>) config.get("roles");
        if (roles == null || roles.isEmpty()) {
            return Set.of();
        }

        return roles.stream()
            .filter(role -> "default".equals(role.get("projectKey")))
            .map(role -> (String) role.get("name"))
            .collect(Collectors.toSet());
    }
}
