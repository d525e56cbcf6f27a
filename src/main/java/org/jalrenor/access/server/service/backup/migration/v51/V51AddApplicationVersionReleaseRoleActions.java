/*
 * Applies a role-permission migration to an import JSON config, in place. Roles are reached two
 * ways: the top-level "roles" list, and platform configurations whose "config" field holds a JSON
 * string that is parsed, edited and written back. Each named role's environment actions carry
 * their permissions as a Base64 bitset string, which is decoded, has the release bit copied from
 * the promote bit, and re-encoded. The shared static ObjectMapper does all parsing and serialising
 * of the nested config strings.
 */
package org.jalrenor.access.server.service.backup.migration.v51;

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
 * Adds the releaseApplicationVersion action to every role environment action
 * where the promoteApplicationVersion action is enabled.
 */
@Slf4j
public class V51AddApplicationVersionReleaseRoleActions implements JsonConfigConverter {

    /**
     * Used with matches(), so the whole key must fit: "projects.a.configuration" matches, and
     * since ".*" may be empty so does "projects.configuration".
     */
    public static final Pattern PROJECTS_CONFIGURATION = Pattern.compile("projects.*\\.configuration");
    public static final String GLOBAL_ROLES_CONFIG_NAME = "roles.v2.global.configuration";
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void convert(JsonConfig config) {
        addReleaseApplicationVersionActionsToRoles(config);
        addReleaseApplicationVersionActionsToPlatformConfigurations(config);
    }

    private void addReleaseApplicationVersionActionsToRoles(JsonConfig config) {
        Object roles = config.get("roles");
        if (roles != null) {
            // The cast is unchecked and there is no catch on this path, so a non-list "roles"
            // value fails with a ClassCastException once forEach touches its elements.
            List<Map<String, Object>> rolesConfigurations = (List<Map<String, Object>>) roles;
            rolesConfigurations.forEach(this::addReleaseApplicationVersionActionsToRole);
        } else {
            log.debug("No roles found in the import JSON, nothing to do.");
        }
    }

    private void addReleaseApplicationVersionActionsToPlatformConfigurations(JsonConfig config) {
        Object platformConfigs = config.get("platform_configurations");
        if (platformConfigs != null) {
            List<Map<String, Object>> platformConfigurations = (List<Map<String, Object>>) platformConfigs;
            platformConfigurations.forEach(this::convertSinglePlatformConfig);
        } else {
            log.debug("No platform configs found in the import JSON, nothing to do.");
        }
    }

    private void convertSinglePlatformConfig(Map<String, Object> platformConfig) {
        String configKey = (String) platformConfig.get("config_key");

        // Keys that match neither the project pattern nor the global roles name are left
        // untouched.
        if (PROJECTS_CONFIGURATION.matcher(configKey).matches()) {
            addReleaseApplicationVersionActionsToProject(platformConfig);
        } else if (GLOBAL_ROLES_CONFIG_NAME.equals(configKey)) {
            addReleaseApplicationVersionActionsToGlobalRoles(platformConfig);
        }
    }

    private void addReleaseApplicationVersionActionsToGlobalRoles(Map<String, Object> platformConfig) {
        String role = (String) platformConfig.get("config");
        try {
            // A missing or malformed "config" string throws here and is caught below, so that
            // entry keeps its original config and only a warning is logged.
            Map<String, Object> rolesEntity = objectMapper.readValue(role, Map.class);
            Object rolesObj = rolesEntity.get("roles");
            if (rolesObj instanceof List) {
                List<Map<String, Object>> roles = (List<Map<String, Object>>) rolesObj;
                roles.forEach(this::addReleaseApplicationVersionActionsToRole);
            }
            // The parsed map is a detached copy, so role edits only reach the import when it is
            // serialised back into the "config" string; this runs even when no roles list was
            // found.
            platformConfig.put("config", objectMapper.writeValueAsString(rolesEntity));
            log.debug("Added RELEASE_APPLICATION_VERSION action to global roles.");
        } catch (Exception e) {
            log.warn("Failed to process global roles configuration for key: {}", platformConfig.get("config_key"), e);
        }
    }

    private void addReleaseApplicationVersionActionsToProject(Map<String, Object> platformConfig) {
        String projectConf = (String) platformConfig.get("config");
        try {
            Map<String, Object> projectEntity = objectMapper.readValue(projectConf, Map.class);
            Object rolesObj = projectEntity.get("roles");
            // Project configs hold roles as a map whose values are role maps, unlike the global
            // config's list; non-map values are skipped.
            if (rolesObj instanceof Map) {
                Map<String, Object> roles = (Map<String, Object>) rolesObj;
                roles.values().forEach(roleObj -> {
                    if (roleObj instanceof Map) {
                        addReleaseApplicationVersionActionsToRole((Map<String, Object>) roleObj);
                    }
                });
            }
            platformConfig.put("config", objectMapper.writeValueAsString(projectEntity));
            log.debug("Added RELEASE_APPLICATION_VERSION action to project roles.");
        } catch (Exception e) {
            log.warn("Failed to process project configuration for key: {}", platformConfig.get("config_key"), e);
        }
    }

    private void addReleaseApplicationVersionActionsToRole(Map<String, Object> role) {
        String roleName = (String) role.get("name");

        // Unnamed roles are skipped entirely, so their environment actions keep their original
        // bits.
        if (roleName == null) {
            return;
        }

        // Only guarantees the role-level key exists; its value is never decoded or changed here.
        if (!role.containsKey("bitSetActions")) {
            role.put("bitSetActions", "");
        }

        Object envActionsObj = role.get("environmentActions");
        if (envActionsObj instanceof List) {
            List<Map<String, Object>> envActions = (List<Map<String, Object>>) envActionsObj;
            envActions.forEach(this::addReleaseApplicationVersionActionsToEnvironmentAction);
        }
    }

    private void addReleaseApplicationVersionActionsToEnvironmentAction(Map<String, Object> envAction) {
        if (!envAction.containsKey("bitSetActions")) {
            envAction.put("bitSetActions", "");
        }

        String existingBitSetActions = (String) envAction.get("bitSetActions");
        // Missing, null or empty input all start from an empty BitSet, so no permission bits are
        // assumed.
        BitSet bitSetActions = existingBitSetActions != null && !existingBitSetActions.isEmpty()
            ? BitSetUtils.fromBase64StringToBitSet(existingBitSetActions)
            : new BitSet();

        // Only the promote bit triggers the change and no bit is ever cleared, so a second run
        // gives the same result: {promote} becomes {promote, release}, while {} stays {}.
        if (BitSetUtils.isActionSet(bitSetActions, RoleActions.PROMOTE_APPLICATION_VERSION)) {
            bitSetActions.set((int) RoleActions.RELEASE_APPLICATION_VERSION.getBitPosition());
        }

        // Written back unconditionally, so every environment action ends up with an encoded
        // string, including those whose field was absent.
        envAction.put("bitSetActions", BitSetUtils.toBase64String(bitSetActions));
    }
}
