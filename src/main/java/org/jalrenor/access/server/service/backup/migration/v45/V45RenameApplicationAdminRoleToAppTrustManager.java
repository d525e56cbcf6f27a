/*
 * Renames every role called "Application Admin" to "AppTrust Manager" and gives it a fixed
 * description, in an imported JSON config. convert edits two places: the top-level "roles" list of
 * role maps, and the "platform_configurations" entries whose "config" value is itself a JSON
 * string. Project configuration entries keep roles in a map keyed by role name, so the entry is
 * re-keyed, while the global roles entry keeps a list that is edited in place. Embedded strings
 * are parsed, edited and written back, and a parse or write failure is logged and leaves that
 * entry as it was.
 */
package org.jalrenor.access.server.service.backup.migration.v45;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

/**
 * Renames the predefined "Application Admin" role to "AppTrust Manager" in roles and platform configurations.
 */
@Slf4j
public class V45RenameApplicationAdminRoleToAppTrustManager implements JsonConfigConverter {

    /**
     * The match uses matches(), so the whole key must start with "projects" and end with
     * ".configuration"; "projects.abc.configuration" matches, but the global roles key does not,
     * because it starts with "roles".
     */
    public static final Pattern PROJECTS_CONFIGURATION = Pattern.compile("projects.*\\.configuration");
    public static final String GLOBAL_ROLES_CONFIG_NAME = "roles.v2.global.configuration";
    /**
     * One static mapper both reads and writes the embedded JSON strings.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final String APPTRUST_MANAGER_DESCRIPTION = "AppTrust Manager Role";

    @Override
    @SuppressWarnings("unchecked")
    public void convert(JsonConfig config) {
        // The two steps edit different top-level entries, so neither depends on the other having
        // run.
        renameApplicationAdminInRoles(config);
        renameApplicationAdminInPlatformConfigurations(config);
    }

    @SuppressWarnings("unchecked")
    private void renameApplicationAdminInRoles(JsonConfig config) {
        Object roles = config.get("roles");
        if (roles != null) {
            List<Map<String, Object>> rolesConfigurations = (List<Map<String, Object>>) roles;
            rolesConfigurations.forEach(this::renameApplicationAdminInRole);
        } else {
            log.debug("No roles found in the import JSON, nothing to do.");
        }
    }

    @SuppressWarnings("unchecked")
    private void renameApplicationAdminInPlatformConfigurations(JsonConfig config) {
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
        // Keys that match neither the project pattern nor the global roles name are left
        // untouched.
        if (PROJECTS_CONFIGURATION.matcher(configKey).matches()) {
            renameApplicationAdminInProject(platformConfig);
        } else if (GLOBAL_ROLES_CONFIG_NAME.equals(configKey)) {
            renameApplicationAdminInGlobalRoles(platformConfig);
        }
    }

    @SuppressWarnings("unchecked")
    private void renameApplicationAdminInGlobalRoles(Map<String, Object> platformConfig) {
        // "config" holds JSON as a string rather than a nested object, so it is parsed into a map
        // before editing.
        String role = (String) platformConfig.get("config");
        try {
            Map<String, Object> rolesEntity = objectMapper.readValue(role, Map.class);
            Object rolesObj = rolesEntity.get("roles");
            // If "roles" is missing or not a list, nothing is renamed, but the entity is still
            // written back.
            if (rolesObj instanceof List<?> roles) {
                ((List<Map<String, Object>>) roles).forEach(this::renameApplicationAdminInRole);
            }
            // The edits were made on the parsed copy, so the string must be replaced for them to
            // take effect; on any exception this put is never reached and the old string stays.
            platformConfig.put("config", objectMapper.writeValueAsString(rolesEntity));
            log.debug("Renamed Application Admin role to AppTrust Manager in global roles.");
        } catch (Exception e) {
            log.warn("Failed to process global roles configuration for key: {}", platformConfig.get("config_key"), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void renameApplicationAdminInProject(Map<String, Object> platformConfig) {
        String projectConf = (String) platformConfig.get("config");
        try {
            Map<String, Object> projectEntity = objectMapper.readValue(projectConf, Map.class);
            Object rolesObj = projectEntity.get("roles");
            // Because roles are keyed by name, the same role map is removed and reinserted under
            // "AppTrust Manager", so its other fields are kept; an existing "AppTrust Manager"
            // entry would be replaced by this put.
            if (rolesObj instanceof Map<?, ?> roles) {
                if (roles.containsKey("Application Admin")) {
                    Map<String, Object> appAdminRole = (Map<String, Object>) roles.remove("Application Admin");
                    appAdminRole.put("name", "AppTrust Manager");
                    appAdminRole.put("description", APPTRUST_MANAGER_DESCRIPTION);
                    ((Map<String, Object>) roles).put("AppTrust Manager", appAdminRole);
                    log.debug("Renamed Application Admin role to AppTrust Manager in project configuration");
                }
            }
            platformConfig.put("config", objectMapper.writeValueAsString(projectEntity));
            log.debug("Renamed Application Admin role to AppTrust Manager in project roles.");
        } catch (Exception e) {
            log.warn("Failed to process project configuration for key: {}", platformConfig.get("config_key"), e);
        }
    }

    private void renameApplicationAdminInRole(Map<String, Object> role) {
        String roleName = (String) role.get("name");
        // Only an exact, case-sensitive match is renamed, and a missing name is simply skipped
        // because equals is called on the literal.
        if ("Application Admin".equals(roleName)) {
            role.put("name", "AppTrust Manager");
            role.put("description", APPTRUST_MANAGER_DESCRIPTION);
            log.debug("Renamed Application Admin role to AppTrust Manager in role entity");
        }
    }
}
