package org.jalrenor.access.server.service.backup.migration.v59;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.common.ClockUtils;

/**
 * Repairs V2 environment data using the V1 {@code platform_configurations}.
 *
 * <p><strong>Problem 1 – Missing environment records</strong>
 * <p>
 * For every environment id referenced by the V1 project resources, if that key is absent from
 * V2 {@code environments}, a minimal environment record is added.
 * <ul>
 *   <li>Predefined keys ({@code DEV}, {@code PROD}) get their well-known defaults and are only
 *       added for the default project.</li>
 *   <li>All other keys use the {@link StageCategory#getDefault()} category; their name and order
 *       are taken from the V1 {@code environments} declaration when present.</li>
 * </ul>
 * <p>
 * <strong>Problem 2 – Missing resource environment bindings</strong>
 * <p>
 * Environments listed for a resource in V1 but missing from the matching V2
 * {@code project_resources} entry are added back to that entry.
 */
@Slf4j
public class V59FixResourceEnvironments implements JsonConfigConverter {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    // Predefined env ids and their default metadata.
    private static final Set<String> PREDEFINED_ENV_IDS = Set.of("DEV", "PROD");
    /**
     * Every id in PREDEFINED_ENV_IDS needs an entry here and in PREDEFINED_ENV_ORDERS, or unboxing
     * the missing order in buildEnvStub throws a NullPointerException.
     */
    private static final Map<String, String> PREDEFINED_ENV_CATEGORIES =
            Map.of("DEV", StageCategory.PROMOTE.getKey(), "PROD", StageCategory.RELEASE.getKey());
    private static final Map<String, Integer> PREDEFINED_ENV_ORDERS =
            Map.of("DEV", 0, "PROD", 1);

    private static final String PROJECT_RESOURCES = "project_resources";

    @Override
    public void convert(JsonConfig config) {
        fixProjectEnvironments(config);
        fixResourceEnvironments(config);
    }

    // ------------------------------------------------------------------ Problem 1

    /**
     * Restores missing {@code environments} in V2 by scanning V1
     * {@code platform_configurations} project config objects ({@code projects.*.configuration}).
     */
    @SuppressWarnings("unchecked")
    private void fixProjectEnvironments(JsonConfig config) {
        List<Map<String, Object>> platformConfigurations =
                (List<Map<String, Object>>) config.get("platform_configurations");
        if (platformConfigurations == null || platformConfigurations.isEmpty()) {
            log.debug("[MIGRATION] FixProjectEnvironments: no platform_configurations found, skipping.");
            return;
        }

        List<Map<String, Object>> v2Environments = (List<Map<String, Object>>) config.get("environments");
        Set<String> existingV2Keys = collectExistingV2Keys(v2Environments);

        List<Map<String, Object>> toAdd = new ArrayList<>();
        // One timestamp is shared by every stub, for both created and modified.
        long now = ClockUtils.epochMillis();

        for (Map<String, Object> platformConfig : platformConfigurations) {
            processProjectConfigForEnvs(platformConfig, existingV2Keys, toAdd, now);
        }

        // The environments list is replaced only when something was added. It is built as a new
        // list, so the list read from the config is not appended to.
        if (!toAdd.isEmpty()) {
            List<Map<String, Object>> merged = v2Environments != null
                    ? new ArrayList<>(v2Environments) : new ArrayList<>();
            merged.addAll(toAdd);
            config.set("environments", merged);
            log.debug("[MIGRATION] FixProjectEnvironments: added {} missing environment records to V2", toAdd.size());
        }
    }

    private static Set<String> collectExistingV2Keys(List<Map<String, Object>> v2Environments) {
        Set<String> keys = new HashSet<>();
        if (v2Environments == null) {
            return keys;
        }
        for (Map<String, Object> env : v2Environments) {
            Object key = env.get("environmentKey");
            if (key instanceof String s) {
                keys.add(s);
            }
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    private void processProjectConfigForEnvs(Map<String, Object> platformConfig,
                                             Set<String> existingV2Keys,
                                             List<Map<String, Object>> toAdd,
                                             long now) {
        String configKey = (String) platformConfig.get("config_key");
        // The project key is the segment after the first dot, so "projects.default.configuration"
        // gives "default".
        if (configKey == null || !configKey.matches("projects\\..*\\.configuration")) {
            return;
        }
        String projectKey = configKey.split("\\.")[1];
        try {
            String configJson = (String) platformConfig.get("config");
            Map<String, Object> projectMap = OBJECT_MAPPER.readValue(configJson, MAP_TYPE);

            Set<String> referencedEnvIds = collectResourceEnvIds(projectMap);
            if (referencedEnvIds.isEmpty()) {
                return;
            }

            Map<String, Map<String, Object>> v1EnvById = buildV1EnvById(
                    (Map<String, Object>) projectMap.get("environments"));

            for (String envId : referencedEnvIds) {
                Map<String, Object> stub = buildEnvStub(envId, projectKey, v1EnvById, existingV2Keys, now);
                if (stub != null) {
                    toAdd.add(stub);
                    // Marking the id as existing stops a later project config from adding a second
                    // record with the same key. A non-predefined id used by several projects is
                    // stubbed once, under the first project that references it.
                    existingV2Keys.add(envId);
                    log.debug("[MIGRATION] FixProjectEnvironments: adding missing env '{}' (category={}, order={}) for project '{}'",
                            envId, stub.get("category"), stub.get("order"), stub.get("projectKey"));
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing or non-string config or a malformed document, skips
            // only this project. Stubs already added for it earlier in the loop stay in toAdd.
            log.warn("[MIGRATION] FixProjectEnvironments: failed to parse config '{}': {}", configKey, e.getMessage());
        }
    }

    /**
     * Builds a minimal V2 environment stub for {@code envId}, or returns {@code null} when the
     * environment should be skipped (already present, or predefined but not in the default project).
     */
    private static Map<String, Object> buildEnvStub(String envId, String projectKey,
                                                     Map<String, Map<String, Object>> v1EnvById,
                                                     Set<String> existingV2Keys, long now) {
        if (existingV2Keys.contains(envId)) {
            return null; // already present
        }
        // Predefined envs may only be added to the default project.
        boolean isPredefined = PREDEFINED_ENV_IDS.contains(envId);
        // A skipped predefined id is not marked as existing. The default project can still add it
        // if it is processed later.
        if (isPredefined && !"default".equals(projectKey)) {
            log.debug("[MIGRATION] FixProjectEnvironments: skipping predefined env '{}' for non-default project '{}'",
                    envId, projectKey);
            return null;
        }

        Map<String, Object> v1Decl = v1EnvById.get(envId);
        String name = v1Decl != null
                ? (String) v1Decl.get("name")
                : null;

        String stubProjectKey = isPredefined ? "default" : projectKey;
        String category = isPredefined ? PREDEFINED_ENV_CATEGORIES.get(envId) : StageCategory.getDefault().getKey();
        // A missing or non-numeric V1 order becomes 0. Fractional values are truncated by
        // intValue.
        int v1Order = (v1Decl != null && v1Decl.get("order") instanceof Number n) ? n.intValue() : 0;
        int order = isPredefined ? PREDEFINED_ENV_ORDERS.get(envId) : v1Order;

        Map<String, Object> stub = new HashMap<>();
        stub.put("environmentKey", envId);
        // The name falls back to the id when V1 has no declaration or no name for it.
        stub.put("name", name != null ? name : envId);
        stub.put("description", "");
        stub.put("projectKey", stubProjectKey);
        stub.put("category", category);
        stub.put("created", now);
        stub.put("modified", now);
        stub.put("order", order);
        return stub;
    }

    /**
     * Builds a lookup from environment id to the raw V1 environment definition.
     * Keys on both the inner {@code "id"} field and the outer map key.
     */
    private static Map<String, Map<String, Object>> buildV1EnvById(Map<String, Object> v1EnvMap) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (v1EnvMap == null) {
            return result;
        }
        for (Map.Entry<String, Object> entry : v1EnvMap.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> raw) {
                @SuppressWarnings("unchecked")
                Map<String, Object> envVal = (Map<String, Object>) raw;
                Object id = envVal.get("id");
                if (id instanceof String s && !s.isBlank()) {
                    result.put(s, envVal);
                }
                // putIfAbsent lets an entry's inner "id" win when it matches another entry's outer
                // key.
                result.putIfAbsent(entry.getKey(), envVal);
            }
        }
        return result;
    }

    /**
     * Collects every environment id referenced by the V1 {@code resources} section
     * of the given project config map.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> collectResourceEnvIds(Map<String, Object> projectMap) {
        // LinkedHashSet keeps first-seen order, so stubs are appended in the order resources
        // reference them.
        Set<String> envIds = new LinkedHashSet<>();
        Map<String, Object> resources = (Map<String, Object>) projectMap.get("resources");
        if (resources == null) {
            return envIds;
        }
        for (Object typeVal : resources.values()) {
            if (!(typeVal instanceof Map<?, ?> typeMap)) {
                continue;
            }
            collectEnvIdsFromType(typeMap, envIds);
        }
        return envIds;
    }

    private static void collectEnvIdsFromType(Map<?, ?> typeMap, Set<String> envIds) {
        if (!(typeMap.get("resources") instanceof Map<?, ?> resourcesMap)) {
            return;
        }
        for (Object resVal : resourcesMap.values()) {
            if (!(resVal instanceof Map<?, ?> resMap)) {
                continue;
            }
            if (resMap.get("environments") instanceof List<?> envsList) {
                collectEnvIdsFromList(envsList, envIds);
            }
        }
    }

    private static void collectEnvIdsFromList(List<?> envsList, Set<String> envIds) {
        for (Object env : envsList) {
            // Only non-blank string ids are collected.
            if (env instanceof String s && !s.isBlank()) {
                envIds.add(s);
            }
        }
    }

    // ------------------------------------------------------------------ Problem 2

    /**
     * Restores missing environment bindings in V2 {@code project_resources} by reading the
     * per-resource environment lists directly from V1 {@code platform_configurations}.
     *
     * <p><strong>Match key:</strong> a {@code (project, type, resource-name)} compound
     * key is used to correlate V1 resources with V2 resources.</p>
     *
     * <p>V1 bindings missing from a V2 resource are added. Bindings already present in V2 are
     * kept, and bindings present in V2 but absent in V1 are <em>not</em> removed.</p>
     */
    @SuppressWarnings("unchecked")
    private void fixResourceEnvironments(JsonConfig config) {
        List<Map<String, Object>> platformConfigurations =
                (List<Map<String, Object>>) config.get("platform_configurations");
        if (platformConfigurations == null || platformConfigurations.isEmpty()) {
            log.debug("[MIGRATION] FixResourceEnvironments: no platform_configurations found, skipping.");
            return;
        }

        List<Map<String, Object>> projectResources = (List<Map<String, Object>>) config.get(PROJECT_RESOURCES);
        if (projectResources == null || projectResources.isEmpty()) {
            log.debug("[MIGRATION] FixResourceEnvironments: no project_resources found, skipping.");
            return;
        }

        // Build a lookup map: {project, type, resName} → Set<environmentId>
        Map<String, Set<String>> v1EnvsByResource = buildResourceEnvMapFromV1(platformConfigurations);
        // An empty lookup means no V1 resource lists any string environment, so there is nothing
        // to add.
        if (v1EnvsByResource.isEmpty()) {
            // No V1 data to compare against
            return;
        }

        int patchedResources = 0;
        for (Map<String, Object> resource : projectResources) {
            if (patchResourceEnvironments(resource, v1EnvsByResource)) {
                patchedResources++;
            }
        }

        log.debug("[MIGRATION] FixResourceEnvironments: patched {} resources", patchedResources);
    }

    /**
     * Adds V1-derived environments that are absent from {@code resource}'s current
     * {@code environments} list.
     *
     * @return {@code true} if the resource was modified.
     */
    private boolean patchResourceEnvironments(Map<String, Object> resource,
                                              Map<String, Set<String>> v1EnvsByResource) {
        String projectKey = (String) resource.get("projectKey");
        String type = (String) resource.get("type");
        String name = (String) resource.get("name");
        // Resources missing any part of the compound key cannot be matched with V1 and are left
        // alone.
        if (projectKey == null || type == null || name == null) {
            return false;
        }

        String resourceKey = buildResourceKey(projectKey, type, name);
        Set<String> v1Envs = v1EnvsByResource.get(resourceKey);
        // Skip if V1 has no env data for this resource
        if (v1Envs == null || v1Envs.isEmpty()) {
            return false;
        }

        // Keep current bindings and add only missing V1-derived bindings.
        Set<String> merged = collectCurrentV2Envs(resource);
        int sizeBefore = merged.size();
        // Set semantics make this a union. The result keeps the current V2 order first, then
        // appends the missing V1 ids in V1 order.
        merged.addAll(v1Envs); // no-op for bindings already present
        if (merged.size() == sizeBefore) {
            return false; // V1 envs already a subset of current
        }
        // When the list is rewritten, duplicate and non-string entries from the old V2 list are
        // dropped, because the list is rebuilt from the set.
        resource.put("environments", new ArrayList<>(merged));
        log.debug("[MIGRATION] FixResourceEnvironments: restored environments {} for resource '{}' (type={}) in project '{}'",
                merged, name, type, projectKey);
        return true;
    }

    /**
     * Returns a mutable set of the current V2 {@code environments} list of a resource.
     */
    private static Set<String> collectCurrentV2Envs(Map<String, Object> resource) {
        Set<String> envs = new LinkedHashSet<>();
        Object envsObj = resource.get("environments");
        if (envsObj instanceof Collection<?> col) {
            for (Object e : col) {
                if (e instanceof String s) {
                    envs.add(s);
                }
            }
        }
        return envs;
    }

    // ------------------------------------------------------------------ V1 extraction helpers

    /**
     * Builds a map from the {@code (project, type, resource-name)} key to the set of environment ids
     * by iterating every {@code projects.*.configuration} entry in the V1 {@code platform_configurations}
     * list.
     */
    private Map<String, Set<String>> buildResourceEnvMapFromV1(
            List<Map<String, Object>> platformConfigurations) {

        Map<String, Set<String>> result = new HashMap<>();
        for (Map<String, Object> platformConfig : platformConfigurations) {
            extractResourceEnvsFromConfig(platformConfig, result);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private void extractResourceEnvsFromConfig(Map<String, Object> platformConfig,
                                               Map<String, Set<String>> result) {
        String configKey = (String) platformConfig.get("config_key");
        if (configKey == null || !configKey.matches("projects\\..*\\.configuration")) {
            return;
        }
        String projectKey = configKey.split("\\.")[1];
        try {
            String configJson = (String) platformConfig.get("config");
            // The project config is stored as a JSON string.
            Map<String, Object> projectMap = OBJECT_MAPPER.readValue(configJson, MAP_TYPE);
            Map<String, Object> resources = (Map<String, Object>) projectMap.get("resources");
            if (resources == null) {
                return;
            }
            for (Map.Entry<String, Object> typeEntry : resources.entrySet()) {
                extractResourceEnvsFromType(projectKey, typeEntry.getKey(),
                        (Map<String, Object>) typeEntry.getValue(), result);
            }
        } catch (Exception e) {
            log.warn("[MIGRATION] FixResourceEnvironments: failed to parse config '{}': {}", configKey, e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void extractResourceEnvsFromType(String projectKey, String resourceType,
                                             Map<String, Object> typeMap,
                                             Map<String, Set<String>> result) {
        if (typeMap == null) {
            return;
        }
        Map<String, Object> resourcesMap = (Map<String, Object>) typeMap.get("resources");
        if (resourcesMap == null) {
            return;
        }
        for (Map.Entry<String, Object> resEntry : resourcesMap.entrySet()) {
            String resourceName = resEntry.getKey();
            Map<String, Object> resourceMap = (Map<String, Object>) resEntry.getValue();
            if (resourceMap == null) {
                continue;
            }
            List<Object> envsList = (List<Object>) resourceMap.get("environments");
            // Resources with no or an empty environments list add no key. Their V2 bindings are
            // then left as they are.
            if (envsList == null || envsList.isEmpty()) {
                continue;
            }
            Set<String> envs = extractStringEnvs(envsList);
            if (!envs.isEmpty()) {
                // put replaces rather than merges. If another config entry yields the same
                // compound key, the later set wins.
                result.put(buildResourceKey(projectKey, resourceType, resourceName), envs);
            }
        }
    }

    private static Set<String> extractStringEnvs(List<Object> envsList) {
        Set<String> envs = new LinkedHashSet<>();
        for (Object env : envsList) {
            if (env instanceof String s) {
                envs.add(s);
            }
        }
        return envs;
    }

    private String buildResourceKey(String projectKey, String type, String name) {
        // The NUL separator keeps parts from running together. For example, ("p", "repo", "x")
        // becomes "p\0repo\0x", and ("a.b", "c") cannot collide with ("a", "b.c").
        return projectKey + "\0" + type + "\0" + name;
    }
}
