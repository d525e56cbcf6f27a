package org.jalrenor.access.server.service.backup.migration.v43;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.utils.BitSetUtils;

/**
 * Migration to add support for the new bit set actions in roles.
 * This migration calculates bit set actions from legacy masks for all roles.
 * It handles:
 * - Roles inline in the import JSON
 * - Global roles and project roles (in platform configurations)
 * - Environment actions (also need bit set actions)
 */
@Slf4j
public class V43AddSupportForBitSetActions implements JsonConfigConverter {
    
    // Pattern to match project configuration keys
    public static final Pattern PROJECTS_CONFIGURATION = Pattern.compile("projects.*\\.configuration");
    /**
     * An exact key, checked only when the key does not fully match PROJECTS_CONFIGURATION.
     * matches() needs the whole key to match, for example "projects.x.configuration".
     */
    public static final String GLOBAL_ROLES_CONFIG_NAME = "roles.v2.global.configuration";
    
    /**
     * One mapper per converter instance, reused for every config string it parses and writes.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Each pass works on a different top-level key ("roles" or "platform_configurations"), and
     * each skips its key when it is absent.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void convert(JsonConfig importJson) {
        // Handle roles inline in JSON
        addBitSetMaskToRoles(importJson);
        
        // Handle roles in platform configurations (global and project roles)
        addBitSetMaskToPlatformConfigurations(importJson);
    }
    
    /**
     * Add bit set actions to roles inline in JSON.
     * Also processes environment actions within each role.
     * @param importJson The import JSON
     */
    @SuppressWarnings("unchecked")
    private void addBitSetMaskToRoles(JsonConfig importJson) {
        Object roles = importJson.get("roles");
        if (roles != null) {
            // A non-null "roles" is cast to a list of maps without a type check. Platform config
            // roles, by contrast, are checked with instanceof.
            List<Map<String, Object>> rolesList = (List<Map<String, Object>>) roles;
            rolesList.forEach(this::addBitSetMaskToRole);
        }
    }
    
    /**
     * Add bit set actions to roles in platform configurations.
     * Handles both global roles config and project-specific roles.
     * @param importJson The import JSON
     */
    @SuppressWarnings("unchecked")
    private void addBitSetMaskToPlatformConfigurations(JsonConfig importJson) {
        Object platformConfigs = importJson.get("platform_configurations");
        if (platformConfigs != null) {
            List<Map<String, Object>> platformConfigurations = (List<Map<String, Object>>) platformConfigs;
            platformConfigurations.forEach(this::addBitSetMaskToPlatformConfig);
        }
    }
    
    /**
     * Process a single platform configuration entry.
     * @param platformConfig The platform configuration entry
     */
    @SuppressWarnings("unchecked")
    private void addBitSetMaskToPlatformConfig(Map<String, Object> platformConfig) {
        String configKey = (String) platformConfig.get("config_key");
        String configValue = (String) platformConfig.get("config");
        
        // Entries without a config string are skipped and left unchanged.
        if (configValue == null) {
            return;
        }
        
        // Handle project-specific roles
        if (PROJECTS_CONFIGURATION.matcher(configKey).matches()) {
            try {
                // The config is a JSON string stored inside the entry. It is parsed to a map,
                // edited, and serialized back to a string.
                Map<String, Object> configMap = objectMapper.readValue(configValue, Map.class);
                addBitSetMaskToProjectConfig(configMap);
                // Written back only when parsing and editing succeed. On any exception the
                // original string stays, a warning is logged, and the remaining entries are still
                // processed.
                platformConfig.put("config", objectMapper.writeValueAsString(configMap));
            } catch (Exception e) {
                log.warn("Failed to process project configuration for key: {}", configKey, e);
            }
        }
        // Handle global roles: roles.v2.global.configuration
        else if (GLOBAL_ROLES_CONFIG_NAME.equals(configKey)) {
            try {
                Map<String, Object> configMap = objectMapper.readValue(configValue, Map.class);
                addBitSetMaskToGlobalRolesConfig(configMap);
                platformConfig.put("config", objectMapper.writeValueAsString(configMap));
            } catch (Exception e) {
                log.warn("Failed to process global roles configuration for key: {}", configKey, e);
            }
        }
    }
    
    /**
     * Process project configuration and add bit set actions to project roles.
     * Format: {"roles": {"roleName1": {...}, "roleName2": {...}}, ...}
     * @param projectConfig The project configuration object
     */
    @SuppressWarnings("unchecked")
    private void addBitSetMaskToProjectConfig(Map<String, Object> projectConfig) {
        Object rolesObj = projectConfig.get("roles");
        // Project roles are a map keyed by role name, not a list. Values that are not maps are
        // ignored.
        if (rolesObj instanceof Map) {
            Map<String, Object> roles = (Map<String, Object>) rolesObj;
            // Iterate over all project roles (map of roleName -> roleObject)
            roles.values().forEach(roleObj -> {
                if (roleObj instanceof Map) {
                    addBitSetMaskToRole((Map<String, Object>) roleObj);
                }
            });
        }
    }
    
    /**
     * Process global roles configuration from map format.
     * Format: {"roles": [{...}, {...}]}
     * @param globalRolesConfig The global roles configuration object
     */
    @SuppressWarnings("unchecked")
    private void addBitSetMaskToGlobalRolesConfig(Map<String, Object> globalRolesConfig) {
        Object rolesObj = globalRolesConfig.get("roles");
        // Global roles are a list. Any other shape leaves the config content unchanged, although
        // it is still re-serialized.
        if (rolesObj instanceof List) {
            List<Map<String, Object>> roles = (List<Map<String, Object>>) rolesObj;
            roles.forEach(this::addBitSetMaskToRole);
        }
    }
    
    /**
     * Add bit set actions to a single role, including any environment actions.
     * @param role The role map
     */
    @SuppressWarnings("unchecked")
    private void addBitSetMaskToRole(Map<String, Object> role) {
        // Process the role's mask
        Object maskObj = role.get("mask");
        // Jackson may give Integer or Long for a mask, depending on its size, and longValue()
        // handles both. A role with a missing or non-numeric mask gets no bitSetActions.
        if (maskObj instanceof Number mask) {
            // Convert mask to BitSet
            BitSet bitSetActions = BitSetUtils.fromLegacyMask(mask.longValue());
            // Convert BitSet to Base64 string and set the field in JSON
            String bitSetActionsString = BitSetUtils.toBase64String(bitSetActions);
            // Overwrites any bitSetActions already present, so the field always reflects the
            // legacy mask.
            role.put("bitSetActions", bitSetActionsString);
        }
        
        // Process environment actions within the role
        Object envActionsObj = role.get("environmentActions");
        // Environment actions are processed even when the role itself has no mask.
        if (envActionsObj instanceof List) {
            List<Map<String, Object>> envActions = (List<Map<String, Object>>) envActionsObj;
            envActions.forEach(this::addBitSetMaskToEnvironmentAction);
        }
    }
    
    /**
     * Add bit set actions to environment actions within a role.
     * @param envAction The environment action map
     */
    @SuppressWarnings("unchecked")
    private void addBitSetMaskToEnvironmentAction(Map<String, Object> envAction) {
        Object maskObj = envAction.get("mask");
        if (maskObj instanceof Number mask) {
            BitSet bitSetActions = BitSetUtils.fromLegacyMask(mask.longValue());
            String bitSetActionsString = BitSetUtils.toBase64String(bitSetActions);
            envAction.put("bitSetActions", bitSetActionsString);
        }
    }
}
