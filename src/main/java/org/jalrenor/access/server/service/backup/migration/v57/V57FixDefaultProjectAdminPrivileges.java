package org.jalrenor.access.server.service.backup.migration.v57;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.utils.BitSetUtils;

/**
 * Repairs the default Project Admin role of each project from the pre-migration V1
 * {@code projects.PROJECT_KEY.configuration} settings ({@code projectAdminCanManageResources},
 * {@code projectAdminCanManageMembers}, {@code projectAdminCanIndexResources}).
 * <p>
 * For each project the matching Project Admin role keeps its existing bitSetActions and gets only the
 * conditional actions that the V1 config turned <em>on</em>; actions turned off are left as they are.
 */
@Slf4j
public class V57FixDefaultProjectAdminPrivileges implements JsonConfigConverter {
    /**
     * matches() requires the whole key to match: it must start with "projects" and end with
     * ".configuration".
     */
    public static final Pattern PROJECTS_CONFIGURATION = Pattern.compile("projects.*\\.configuration");
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void convert(JsonConfig config) {
        // Flags must be loaded before the roles are visited. A Project Admin role whose project
        // has no parsed entry is left as it is.
        Map<String, AdminPrivilegesFlags> v1FlagsByProject = loadV1AdminPrivilegesFlags(config);
        fixV2RolesBitSetActions(config, v1FlagsByProject);
    }

    private Map<String, AdminPrivilegesFlags> loadV1AdminPrivilegesFlags(JsonConfig config) {
        Map<String, AdminPrivilegesFlags> result = new HashMap<>();
        Object platformConfigs = config.get("platform_configurations");
        if (platformConfigs == null) {
            log.debug("No platform configs found in the import JSON, nothing to do.");
            return result;
        }

        List<Map<String, Object>> platformConfigurations = (List<Map<String, Object>>) platformConfigs;
        for (Map<String, Object> platformConfig : platformConfigurations) {
            String configKey = (String) platformConfig.get("config_key");
            if (configKey != null && PROJECTS_CONFIGURATION.matcher(configKey).matches()) {
                extractAndStoreV1Flags(platformConfig, result);
            }
        }
        return result;
    }

    private void extractAndStoreV1Flags(Map<String, Object> platformConfig, Map<String, AdminPrivilegesFlags> result) {
        String projectConf = (String) platformConfig.get("config");
        try {
            Map<String, Object> projectEntity = objectMapper.readValue(projectConf, Map.class);
            // The key comes from the JSON content, not from config_key. A config without a
            // projectKey is ignored.
            String projectKey = (String) projectEntity.get("projectKey");
            if (projectKey == null) {
                return; // there is no project key, nothing to fix
            }
            // A missing flag counts as false. A flag present with a null or non-boolean value
            // throws during unboxing or the cast. The catch below then skips the whole project.
            boolean canManageMembers = (Boolean) projectEntity.getOrDefault("projectAdminCanManageMembers", false);
            boolean canManageResources = (Boolean) projectEntity.getOrDefault("projectAdminCanManageResources", false);
            // V1 calls this "Index", V2 maps this to "TriggerSecurity"
            boolean canIndexResources = (Boolean) projectEntity.getOrDefault("projectAdminCanIndexResources", false);
            // If two configs share a project key, the later one wins.
            result.put(projectKey, new AdminPrivilegesFlags(canManageMembers, canManageResources, canIndexResources));
        } catch (Exception e) {
            // No entry is stored on failure, so that project's Project Admin role is not changed.
            log.warn("Failed to parse V1 project configuration for key: {}", platformConfig.get("config_key"), e);
        }
    }

    private void fixV2RolesBitSetActions(JsonConfig config, Map<String, AdminPrivilegesFlags> v1FlagsByProject) {
        Object roles = config.get("roles");
        if (roles == null) {
            log.debug("No roles found in the import JSON, nothing to do.");
            return;
        }

        List<Map<String, Object>> rolesConfigurations = (List<Map<String, Object>>) roles;
        for (Map<String, Object> role : rolesConfigurations) {
            fixProjectAdminRole(role, v1FlagsByProject);
        }
    }

    private void fixProjectAdminRole(Map<String, Object> role, Map<String, AdminPrivilegesFlags> v1FlagsByProject) {
        String roleName = (String) role.get("name");
        // Only roles named Project Admin that are bound to a project are repaired. Other roles are
        // untouched.
        if (!"Project Admin".equals(roleName)) {
            return;
        }
        String projectKey = (String) role.get("projectKey");
        if (projectKey == null) {
            return; // Not bound to a project - skip
        }

        AdminPrivilegesFlags flags = v1FlagsByProject.get(projectKey);
        if (flags == null) {
            log.debug("No V1 config found for project '{}', skipping role", projectKey);
            return;
        }

        // Start from the role's existing bitSetActions and add only the conditional flags that the
        // V1 config explicitly turned ON. OFF flags are not cleared.
        String existingBitSetActions = (String) role.get("bitSetActions");
        // The existing bits are kept as they are. The V1 flags can only add actions, never remove
        // them.
        BitSet bitSetActions = BitSetUtils.fromBase64StringToBitSet(existingBitSetActions);
        // Add the flags that were previously set to true in the V1 config
        if (flags.canManageMembers()) {
            BitSetUtils.addAction(bitSetActions, RoleActions.MANAGE_MEMBERS);
        }
        if (flags.canManageResources()) {
            BitSetUtils.addAction(bitSetActions, RoleActions.MANAGE_RESOURCES);
        }
        if (flags.canIndexResources()) {
            BitSetUtils.addAction(bitSetActions, RoleActions.TRIGGER_SECURITY);
        }
        // Overwrite the bitSetActions in the role with the fixed one, preserving the existing capabilities
        role.put("bitSetActions", BitSetUtils.toBase64String(bitSetActions));
        log.debug("Fixed Project Admin bitSetActions for project '{}'", projectKey);
    }

    /**
     * Holds only the three V1 flags that can grant actions.
     */
    record AdminPrivilegesFlags(boolean canManageMembers, boolean canManageResources, boolean canIndexResources) { }
}
