/*
 * Grants application-version permissions to the environment actions of roles in an import JSON,
 * both in its top-level roles list and in roles stored as JSON strings inside platform
 * configuration entries. convert walks the top-level roles first, then each platform configuration
 * entry, sending project keys and the global roles key to handlers that parse the config string,
 * edit the role maps and serialize the string back. Every role path ends in
 * addApplicationVersionActionsToRole, which makes sure a bitSetActions field exists and passes
 * each environment action, with the role's name, to a switch that clears one bit and sets others.
 * Top-level roles are edited in place in the maps the JSON already holds.
 */
package org.jalrenor.access.server.service.backup.migration.v44;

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
 * Converter whose output depends on role names matched exactly and case-sensitively, so a renamed
 * role gets no application-version bits.
 */
@Slf4j
public class V44AddApplicationVersionRoleActions implements JsonConfigConverter {

    // Pattern to match project configuration keys
    public static final Pattern PROJECTS_CONFIGURATION = Pattern.compile("projects.*\\.configuration");
    /**
     * Compared with equals, so only this exact key is treated as the global roles configuration.
     */
    public static final String GLOBAL_ROLES_CONFIG_NAME = "roles.v2.global.configuration";

    /**
     * Static, so every instance of the converter shares one mapper for parsing and writing config
     * strings.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @SuppressWarnings("unchecked")
    @Override
    public void convert(JsonConfig importJson) {
        // Top-level roles are edited in place, so nothing has to be written back to importJson for
        // this step.
        addApplicationVersionActionsToRoles(importJson);
        addApplicationVersionActionsToPlatformConfigurations(importJson);
    }

    /**
     * Add application version bit set actions to roles (inline in JSON).
     * Also processes environment actions within each role.
     * @param importJson The import JSON
     */
    @SuppressWarnings("unchecked")
    private void addApplicationVersionActionsToRoles(JsonConfig importJson) {
        // A missing roles key is logged at debug level and skipped, so imports without inline
        // roles still convert.
        Object roles = importJson.get("roles");
        if (roles != null) {
            List<Map<String, Object>> rolesConfigurations = (List<Map<String, Object>>) roles;
            rolesConfigurations.forEach(this::addApplicationVersionActionsToRole);
        } else {
            log.debug("No roles found in the import JSON, nothing to do.");
        }
    }

    /**
     * Add application version bit set actions to roles in platform configurations.
     * Handles both global roles config and project-specific roles.
     * @param importJson The import JSON
     */
    @SuppressWarnings("unchecked")
    private void addApplicationVersionActionsToPlatformConfigurations(JsonConfig importJson) {
        Object platformConfigs = importJson.get("platform_configurations");
        if (platformConfigs != null) {
            List<Map<String, Object>> platformConfigurations = (List<Map<String, Object>>) platformConfigs;
            // Entries whose key matches neither the project pattern nor the global roles key pass
            // through unchanged.
            platformConfigurations.forEach(this::convertSinglePlatformConfig);
        } else {
            log.debug("No platform configs found in the import JSON, nothing to do.");
        }
    }

    /**
     * Process a single platform configuration entry.
     * @param platformConfig The platform configuration entry
     */
    private void convertSinglePlatformConfig(Map<String, Object> platformConfig) {
        String configKey = (String) platformConfig.get("config_key");
        // Handle project-specific roles
        if (PROJECTS_CONFIGURATION.matcher(configKey).matches()) {
            addApplicationVersionActionsToProject(platformConfig);
        }
        // Handle global roles: roles.v2.global.configuration
        else if (GLOBAL_ROLES_CONFIG_NAME.equals(configKey)) {
            addApplicationVersionActionsToGlobalRoles(platformConfig);
        }
    }

    @SuppressWarnings("unchecked")
    private void addApplicationVersionActionsToGlobalRoles(Map<String, Object> platformConfig) {
        String role = (String) platformConfig.get("config");
        try {
            // The config is a JSON string, so the roles edited below live in this parsed copy, not
            // in platformConfig.
            Map<String, Object> rolesEntity = objectMapper.readValue(role, Map.class);
            Object rolesObj = rolesEntity.get("roles");
            if (rolesObj instanceof List<?>) {
                List<Map<String, Object>> roles = (List<Map<String, Object>>) rolesObj;
                roles.forEach(this::addApplicationVersionActionsToRole);
            }
            // Needed to persist the edits; since it runs only after a successful parse, a failure
            // leaves the stored config string as it was.
            platformConfig.put("config", objectMapper.writeValueAsString(rolesEntity));
            log.debug("Added application version actions to global roles.");
        } catch (Exception e) {
            log.warn("Failed to process global roles configuration for key: {}", platformConfig.get("config_key"), e);
        }
    }

    /**
     * Process project configuration and add bit set actions to project roles.
     * Format: {"roles": {"roleName1": {...}, "roleName2": {...}}, ...}
     * @param platformConfig The platform configuration for the project
     */
    @SuppressWarnings("unchecked")
    private void addApplicationVersionActionsToProject(Map<String, Object> platformConfig) {
        String projectConf = (String) platformConfig.get("config");
        try {
            // Any parse or write failure is caught below and only logged, so one bad project entry
            // does not stop the other entries.
            Map<String, Object> projectEntity = objectMapper.readValue(projectConf, Map.class);
            Object rolesObj = projectEntity.get("roles");
            if (rolesObj instanceof Map) {
                Map<String, Object> roles = (Map<String, Object>) rolesObj;
                // Project roles are a map keyed by role name, but the switch later uses each
                // role's own name field, not this key.
                roles.values().forEach(roleObj -> {
                    if (roleObj instanceof Map) {
                        addApplicationVersionActionsToRole((Map<String, Object>) roleObj);
                    }
                });
            }
            platformConfig.put("config", objectMapper.writeValueAsString(projectEntity));
            log.debug("Added application version actions to project roles.");
        } catch (Exception e) {
            log.warn("Failed to process project configuration for key: {}", platformConfig.get("config_key"), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void addApplicationVersionActionsToRole(Map<String, Object> role) {
        String roleName = (String) role.get("name");
        // Roles without a name get neither a bitSetActions field nor any environment-action
        // changes.
        if (roleName == null) {
            return;
        }

        // Initialize bitSetActions to empty if not present
        if (!role.containsKey("bitSetActions")) {
            // Only guarantees the field exists; the role-level bit set is never changed by this
            // converter.
            role.put("bitSetActions", "");
        }

        // Process environment actions within the role
        Object envActionsObj = role.get("environmentActions");
        if (envActionsObj instanceof List) {
            List<Map<String, Object>> envActions = (List<Map<String, Object>>) envActionsObj;
            // The role name is passed along because the permissions granted to each environment
            // action depend on the owning role.
            envActions.forEach(envAction -> addApplicationVersionActionsToEnvironmentAction(envAction, roleName));
        }
    }

    /**
     * Add bit set actions to environment actions within a role.
     * @param envAction The environment action map
     * @param roleName The name of the role owning the environment action
     */
    private void addApplicationVersionActionsToEnvironmentAction(Map<String, Object> envAction, String roleName) {
        // Initialize bitSetActions to empty if not present
        if (!envAction.containsKey("bitSetActions")) {
            envAction.put("bitSetActions", "");
        }

        // Clear PROMOTE_APPLICATION for environment actions in all roles
        String existingBitSetActions = (String) envAction.get("bitSetActions");
        // An empty string, including the one just written at 382, or a stored null gives an empty
        // BitSet; otherwise the existing Base64 value is decoded, so bits already held are kept.
        BitSet bitSetActions = existingBitSetActions != null && !existingBitSetActions.isEmpty() ? BitSetUtils.fromBase64StringToBitSet(existingBitSetActions) : new BitSet();
        // Runs before the switch and for every role, including names the switch does not list.
        bitSetActions.clear((int) RoleActions.PROMOTE_APPLICATION.getBitPosition());

        // roleName cannot be null here because addApplicationVersionActionsToRole returns early on
        // a missing name.
        switch (roleName) {
            case "Release Manager" -> {
                bitSetActions.set((int) RoleActions.READ_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.PROMOTE_APPLICATION_VERSION.getBitPosition());
            }
            case "Contributor" -> {
                bitSetActions.set((int) RoleActions.READ_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.CREATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.ANNOTATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.BIND_APPLICATION.getBitPosition());
            }
            case "Developer" -> {
                bitSetActions.set((int) RoleActions.READ_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.CREATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.ANNOTATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.DELETE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.BIND_APPLICATION.getBitPosition());
            }
            case "Security Manager" -> {
                bitSetActions.set((int) RoleActions.READ_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.CREATE_APPLICATION.getBitPosition());
            }
            // For example, a Viewer environment action with empty bitSetActions ends with only the
            // READ_APPLICATION_VERSION bit set.
            case "Viewer" ->
                    bitSetActions.set((int) RoleActions.READ_APPLICATION_VERSION.getBitPosition());
            // Along with Release Manager, these are the only roles given
            // PROMOTE_APPLICATION_VERSION.
            case "Application Admin", "Project Admin" -> {
                bitSetActions.set((int) RoleActions.READ_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.CREATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.ANNOTATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.DELETE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int) RoleActions.PROMOTE_APPLICATION_VERSION.getBitPosition());
            }
            // Other role names keep their decoded bits minus PROMOTE_APPLICATION.
            default -> {
            }
        }
        // Written back for every environment action; a second run sets and clears the same bits on
        // the BitSet, so the bits end up as after the first run.
        envAction.put("bitSetActions", BitSetUtils.toBase64String(bitSetActions));
    }
}
