/*
 * Adds AppTrust policy permission bits to role definitions in an imported JSON config. It walks
 * the same places as the role rename: the top-level "roles" list, plus project and global roles
 * entries under "platform_configurations", whose "config" strings are parsed, edited and written
 * back. For each named role it makes sure "bitSetActions" exists at the top level and on every
 * environment action. It then decodes each environment action's Base64 bit set with BitSetUtils,
 * sets the bits that the role name selects, and encodes the result again. Bits are only ever set,
 * never cleared, so running it twice gives the same result.
 */
package org.jalrenor.access.server.service.backup.migration.v46;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.utils.BitSetUtils;

/**
 * Adds appTrust policy role actions (READ_APPTRUST_POLICY, CREATE_APPTRUST_POLICY, DELETE_APPTRUST_POLICY) to existing roles.
 */
@Slf4j
public class V46AddAppTrustPolicyRoleActions implements JsonConfigConverter {

    /**
     * matches() needs the whole key to start with "projects" and end with ".configuration"; for
     * example, "projects.abc.configuration" matches.
     */
    public static final Pattern PROJECTS_CONFIGURATION = Pattern.compile("projects.*\\.configuration");
    public static final String GLOBAL_ROLES_CONFIG_NAME = "roles.v2.global.configuration";
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    @SuppressWarnings("unchecked")
    public void convert(JsonConfig config) {
        addAppTrustPolicyActionsToRoles(config);
        addAppTrustPolicyActionsToPlatformConfigurations(config);
    }

    @SuppressWarnings("unchecked")
    private void addAppTrustPolicyActionsToRoles(JsonConfig config) {
        Object roles = config.get("roles");
        if (roles != null) {
            List<Map<String, Object>> rolesConfigurations = (List<Map<String, Object>>) roles;
            rolesConfigurations.forEach(this::addAppTrustPolicyActionsToRole);
        } else {
            log.debug("No roles found in the import JSON, nothing to do.");
        }
    }

    @SuppressWarnings("unchecked")
    private void addAppTrustPolicyActionsToPlatformConfigurations(JsonConfig config) {
        Object platformConfigs = config.get("platform_configurations");
        if (platformConfigs != null) {
            List<Map<String, Object>> platformConfigurations = (List<Map<String, Object>>) platformConfigs;
            platformConfigurations.forEach(this::convertSinglePlatformConfig);
        } else {
            log.debug("No platform configs found in the import JSON, nothing to do.");
        }
    }

    @SuppressWarnings("unchecked")
    private void convertSinglePlatformConfig(Map<String, Object> platformConfig) {
        String configKey = (String) platformConfig.get("config_key");
        // Keys that match neither the project pattern nor the global roles name are skipped.
        if (PROJECTS_CONFIGURATION.matcher(configKey).matches()) {
            addAppTrustPolicyActionsToProject(platformConfig);
        } else if (GLOBAL_ROLES_CONFIG_NAME.equals(configKey)) {
            addAppTrustPolicyActionsToGlobalRoles(platformConfig);
        }
    }

    @SuppressWarnings("unchecked")
    private void addAppTrustPolicyActionsToGlobalRoles(Map<String, Object> platformConfig) {
        String role = (String) platformConfig.get("config");
        try {
            Map<String, Object> rolesEntity = objectMapper.readValue(role, Map.class);
            Object rolesObj = rolesEntity.get("roles");
            if (rolesObj instanceof List<?> roles) {
                ((List<Map<String, Object>>) roles).forEach(this::addAppTrustPolicyActionsToRole);
            }
            // Written back even when no role was changed; on an exception this put is skipped and
            // the old string stays.
            platformConfig.put("config", objectMapper.writeValueAsString(rolesEntity));
            log.debug("Added apptrust policy actions to global roles.");
        } catch (Exception e) {
            log.warn("Failed to process global roles configuration for key: {}", platformConfig.get("config_key"), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void addAppTrustPolicyActionsToProject(Map<String, Object> platformConfig) {
        String projectConf = (String) platformConfig.get("config");
        try {
            Map<String, Object> projectEntity = objectMapper.readValue(projectConf, Map.class);
            Object rolesObj = projectEntity.get("roles");
            // Project roles form a map keyed by name, so only its values are visited, and any
            // value that is not a map is ignored.
            if (rolesObj instanceof Map<?, ?> roles) {
                roles.values().forEach(roleObj -> {
                    if (roleObj instanceof Map<?, ?>) {
                        addAppTrustPolicyActionsToRole((Map<String, Object>) roleObj);
                    }
                });
            }
            platformConfig.put("config", objectMapper.writeValueAsString(projectEntity));
            log.debug("Added apptrust policy actions to project roles.");
        } catch (Exception e) {
            log.warn("Failed to process project configuration for key: {}", platformConfig.get("config_key"), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void addAppTrustPolicyActionsToRole(Map<String, Object> role) {
        String roleName = (String) role.get("name");
        // A role with no name is skipped entirely, so neither its top-level nor its environment
        // "bitSetActions" fields are added.
        if (roleName == null) {
            return;
        }

        // Add top-level bitSetActions if missing
        if (!role.containsKey("bitSetActions")) {
            // The top-level field is only created as an empty string when absent; its bits are
            // never changed here.
            role.put("bitSetActions", "");
        }

        // Process environmentActions
        Object envActionsObj = role.get("environmentActions");
        // If "environmentActions" is missing or not a list, only the top-level field is touched.
        if (envActionsObj instanceof List<?> envActions) {
            ((List<Map<String, Object>>) envActions).forEach(envAction -> {
                addAppTrustPolicyActionsToEnvironmentAction(envAction, roleName);
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void addAppTrustPolicyActionsToEnvironmentAction(Map<String, Object> envAction, String roleName) {
        // Ensure bitSetActions exists
        if (!envAction.containsKey("bitSetActions")) {
            envAction.put("bitSetActions", "");
        }

        String existingBitSetActions = (String) envAction.get("bitSetActions");
        // A null or empty value means no bits yet, so a fresh BitSet is used instead of decoding.
        BitSet bitSetActions = (existingBitSetActions != null && !existingBitSetActions.isEmpty())
                ? BitSetUtils.fromBase64StringToBitSet(existingBitSetActions)
                : new BitSet();

        // Apply role-based permissions
        switch (roleName) {
            // For example, a "Project Admin" action with no bits ends with READ, CREATE and DELETE
            // set, a "Viewer" gets only READ, and any bits already present are kept.
            case "Project Admin", "AppTrust Manager", "Security Manager" -> {
                // The bit position is cast to int because BitSet indexes are ints.
                bitSetActions.set((int) RoleActions.READ_APPTRUST_POLICY.getBitPosition());
                bitSetActions.set((int) RoleActions.CREATE_APPTRUST_POLICY.getBitPosition());
                bitSetActions.set((int) RoleActions.DELETE_APPTRUST_POLICY.getBitPosition());
            }
            case "Release Manager", "Contributor", "Developer", "Viewer" -> {
                bitSetActions.set((int) RoleActions.READ_APPTRUST_POLICY.getBitPosition());
            }
            // Any other name, including an unrenamed "Application Admin", keeps its existing bits
            // but is still re-encoded below.
            default -> {
                // Other roles get no appTrust policy actions
            }
        }

        // Always re-encoded, so every environment action ends with a string value here.
        envAction.put("bitSetActions", BitSetUtils.toBase64String(bitSetActions));
    }
}
