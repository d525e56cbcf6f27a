/*
 * Helpers for backup-import migrations that walk the import JSON: its roles list, its platform
 * configuration entries and its projects list. processProjectPlatformConfig fits the per-entry
 * function of processPlatformConfigurations: it rewrites each project configuration string in
 * place and yields that project's flags, which are collected by project key. syncProjectFlags then
 * applies those flags to the matching entries of the top-level projects list.
 * hasProjectAdminRoleAction and asBoolean are building blocks for computing such flags, and one
 * static Jackson ObjectMapper handles all parsing and serialisation.
 */
package org.jalrenor.access.server.service.backup.migration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.utils.BitSetUtils;

/**
 * Utility class for migrations that process platform_configurations.
 */
@Slf4j
public final class PlatformConfigMigrationUtils {

    /**
     * Applied with matches(), so the whole key must fit. A key such as projects.abc.configuration
     * passes, while a key with text after configuration does not; the escaped dot requires a
     * literal dot before configuration.
     */
    public static final Pattern PROJECTS_CONFIGURATION = Pattern.compile("projects.*\\.configuration");

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private PlatformConfigMigrationUtils() {
    }

    /**
     * Passes each element of the top-level roles list to the processor, which may change it in
     * place. The value is cast to a list of maps, and a missing key only logs.
     */
    public static void processRoles(JsonConfig config, Consumer<Map<String, Object>> roleProcessor) {
        Object roles = config.get("roles");
        if (roles != null) {
            ((List<Map<String, Object>>) roles).forEach(roleProcessor);
        } else {
            log.debug("No roles found in the import JSON, nothing to do.");
        }
    }

    /**
     * Iterates platform configurations and delegates each entry to the given processor.
     */
    public static Map<String, Map<String, Object>> processPlatformConfigurations(
            JsonConfig config,
            Function<Map<String, Object>, Map.Entry<String, Map<String, Object>>> configProcessor
    ) {
        Map<String, Map<String, Object>> flagsByProjectKey = new HashMap<>();
        Object platformConfigs = config.get("platform_configurations");
        if (platformConfigs != null) {
            List<Map<String, Object>> platformConfigurations = (List<Map<String, Object>>) platformConfigs;
            for (Map<String, Object> platformConfig : platformConfigurations) {
                // A null result means the entry was skipped because it was not a project config,
                // could not be parsed or had no project key, so it adds nothing.
                Map.Entry<String, Map<String, Object>> result = configProcessor.apply(platformConfig);
                if (result != null) {
                    // With a plain HashMap, a later entry with the same project key overwrites an
                    // earlier one.
                    flagsByProjectKey.put(result.getKey(), result.getValue());
                }
            }
        } else {
            log.debug("No platform configs found in the import JSON, nothing to do.");
        }
        // Empty, never null, when there are no platform configurations.
        return flagsByProjectKey;
    }

    /**
     * Processes a single platform configuration entry for project configuration.
     */
    public static Map.Entry<String, Map<String, Object>> processProjectPlatformConfig(
            Map<String, Object> platformConfig,
            Consumer<Map<String, Object>> roleProcessor,
            BiFunction<Map<String, Object>, Object, Map<String, Object>> flagsComputer
    ) {
        String configKey = (String) platformConfig.get("config_key");
        // Entries whose key is missing or is not a project configuration key are left untouched.
        if (configKey == null || !PROJECTS_CONFIGURATION.matcher(configKey).matches()) {
            return null;
        }
        String projectConf = (String) platformConfig.get("config");
        if (projectConf == null) {
            return null;
        }
        try {
            Map<String, Object> projectEntity = objectMapper.readValue(projectConf, Map.class);
            Object rolesObj = projectEntity.get("roles");
            // Project roles are a map from role name to role object. Each role map goes to the
            // processor before flags are computed, so the flags see the processed roles; values
            // that are not maps are skipped.
            if (rolesObj instanceof Map<?, ?>) {
                ((Map<String, Object>) rolesObj).values().forEach(roleObj -> {
                    if (roleObj instanceof Map) {
                        roleProcessor.accept((Map<String, Object>) roleObj);
                    }
                });
            }

            Map<String, Object> flags = flagsComputer.apply(projectEntity, rolesObj);
            // The possibly changed entity is serialised back into the entry before the project key
            // check, so the rewrite happens even when null is returned.
            platformConfig.put("config", objectMapper.writeValueAsString(projectEntity));

            String projectKey = (String) projectEntity.get("projectKey");
            if (projectKey == null) {
                return null;
            }
            return new AbstractMap.SimpleEntry<>(projectKey, flags);
        } catch (Exception e) {
            // Any parse or processing failure is logged and the entry yields null; when parsing
            // fails, the config string is left as it was.
            log.warn("Failed to process project configuration for key: {}", configKey, e);
        }
        return null;
    }

    /**
     * Rebuilds the top-level projects list in its original order. Flags recorded for a project's
     * key are applied through its builder, and projects with no flags, or a null flags map, are
     * kept unchanged. When extraction finds no projects, the config is not written at all.
     */
    public static void syncProjectFlags(
            JsonConfig config,
            Map<String, Map<String, Object>> flagsByProjectKey,
            BiConsumer<ProjectModel.ProjectModelBuilder, Map<String, Object>> flagApplier
    ) {
        List<ProjectModel> projects = extractProjects(config);
        if (projects.isEmpty()) {
            return;
        }
        List<ProjectModel> updated = new ArrayList<>();
        for (ProjectModel project : projects) {
            Map<String, Object> flags = flagsByProjectKey != null ? flagsByProjectKey.get(project.projectKey()) : null;
            if (flags == null) {
                updated.add(project);
                continue;
            }
            ProjectModel.ProjectModelBuilder builder = project.toBuilder();
            flagApplier.accept(builder, flags);
            updated.add(builder.build());
        }
        config.set("projects", updated);
    }

    /**
     * True only if the roles map holds a Project Admin role map whose Base64 bitSetActions string
     * has the given action's bit set. A missing level, a level of the wrong type or an empty
     * string returns false.
     */
    public static boolean hasProjectAdminRoleAction(Object rolesObj, RoleActions action) {
        if (!(rolesObj instanceof Map<?, ?>)) {
            return false;
        }
        Map<?, ?> roles = (Map<?, ?>) rolesObj;
        Object projectAdminRoleObj = roles.get("Project Admin");
        if (!(projectAdminRoleObj instanceof Map<?, ?>)) {
            return false;
        }
        Map<?, ?> projectAdminRole = (Map<?, ?>) projectAdminRoleObj;
        String bitSetActions = (String) projectAdminRole.get("bitSetActions");
        if (bitSetActions == null || bitSetActions.isEmpty()) {
            return false;
        }
        BitSet bitSet = BitSetUtils.fromBase64StringToBitSet(bitSetActions);
        return BitSetUtils.isActionSet(bitSet, action);
    }

    /**
     * Only real Boolean values count, so null or the string "true" returns the default.
     */
    public static boolean asBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return defaultValue;
    }

    /**
     * Keeps elements that are already ProjectModel instances and converts maps with Jackson; other
     * elements are dropped. A missing or non-list node gives an empty list.
     */
    public static List<ProjectModel> extractProjects(JsonConfig config) {
        List<ProjectModel> projects = new ArrayList<>();
        Object projectsNode = config.get("projects");
        if (projectsNode instanceof List<?>) {
            for (Object projectObj : (List<?>) projectsNode) {
                if (projectObj instanceof ProjectModel) {
                    projects.add((ProjectModel) projectObj);
                } else if (projectObj instanceof Map) {
                    projects.add(objectMapper.convertValue(projectObj, ProjectModel.class));
                }
            }
        }
        return projects;
    }
}
