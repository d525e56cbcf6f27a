package org.jalrenor.access.server.service.backup.migration.v53;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.backup.migration.ProjectsMigrationUtils;
import org.jalrenor.access.server.utils.BitSetUtils;

/**
 * Reconciles default (non-project-specific) roles between V1 and V2 structures.
 * <p>
 * For each default canned role, ensures it exists in the non-empty role collections of the
 * V2 platform configurations. Then uses V1 values to reconcile the V2 role values for roles
 * referenced in the V2 top-level {@code roles} array.
 *
 * @see CannedRoles
 */
@Slf4j
public class V54ReconcileDefaultRoles implements JsonConfigConverter {

    /**
     * Jackson reads JSON objects into LinkedHashMap and arrays into ArrayList. That is why the
     * parsed roles below can be added to in place.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /** Canned roles keyed by V1 name, with their default values transposed into V2 entity format. */
    private static final Map<String, Map<String, Object>> CONFIG_ROLE_MAPS = buildCannedRoleMaps();

    @Override
    public void convert(JsonConfig config) {
        Object platformConfigs = config.get("platform_configurations");
        if (platformConfigs == null) {
            return;
        }

        List<Map<String, Object>> platformConfigurations = (List<Map<String, Object>>) platformConfigs;

        // Phase 1: ensure all default roles exist in the platform configurations JSON blobs.
        platformConfigurations.forEach(this::convertSinglePlatformConfig);

        // Phase 2: reconcile V2 role values against the V1 source-of-truth.
        reconcileV2GlobalRolesFromV1(config);
        // Phase 2 only edits the top-level roles array. It never touches the platform
        // configuration blobs changed in phase 1.
        reconcileV2ProjectRolesFromV1(config);
    }

    // ----- Phase 1: platform configurations -----

    private void convertSinglePlatformConfig(Map<String, Object> platformConfig) {
        // Every platform configuration must carry a config_key. A missing one throws outside the
        // try blocks below and stops the whole conversion.
        String configKey = (String) platformConfig.get("config_key");
        // matches() tests the whole string against a regex, and '.' matches any character. For
        // example, "projects.p1.configuration" matches, and so does any key that starts with
        // "projects" and ends with "configuration".
        if (configKey.matches("projects.*.configuration")) {
            ensureCannedRolesInProjectConfig(platformConfig);
        } else if (configKey.matches("roles.v2.global.configuration")) {
            ensureCannedRolesInGlobalConfig(platformConfig);
        }
    }

    /** Adds missing canned roles to the global roles configuration. */
    private void ensureCannedRolesInGlobalConfig(Map<String, Object> platformConfig) {
        String configJson = (String) platformConfig.get("config");
        try {
            Map<String, Object> rolesEntity = objectMapper.readValue(configJson, Map.class);
            Object rolesObj = rolesEntity.get("roles");
            if (!(rolesObj instanceof List)) {
                return;
            }
            List<Map<String, Object>> roles = (List<Map<String, Object>>) rolesObj;
            // An empty roles list is left empty. Canned roles are added only to configs that
            // already hold some roles.
            if (roles.isEmpty()) {
                return;
            }
            Set<String> existingNames = roles.stream()
                    .map(r -> (String) r.get("name"))
                    .collect(Collectors.toSet());

            boolean changed = false;
            for (Map.Entry<String, Map<String, Object>> entry : CONFIG_ROLE_MAPS.entrySet()) {
                if (!existingNames.contains(entry.getKey())) {
                    log.info("Adding missing canned role {} to global roles config", entry.getKey());
                    // Each config gets its own top-level map copy, so no two configs share one
                    // mutable entry.
                    roles.add(new LinkedHashMap<>(entry.getValue()));
                    changed = true;
                }
            }
            // The blob is re-serialized only when a role was added, so unchanged configs keep
            // their original JSON text.
            if (changed) {
                platformConfig.put("config", objectMapper.writeValueAsString(rolesEntity));
            }
        } catch (Exception e) {
            log.warn("Failed to process global roles configuration for key: {}",
                    platformConfig.get("config_key"), e);
        }
    }

    /** Adds canned roles to a project platform configuration if missing. */
    private void ensureCannedRolesInProjectConfig(Map<String, Object> platformConfig) {
        String projectConf = (String) platformConfig.get("config");
        try {
            Map<String, Object> projectEntity = objectMapper.readValue(projectConf, Map.class);
            Object rolesObj = projectEntity.get("roles");
            // In project configs, roles is a map keyed by role name, not a list as in the global
            // config.
            if (!(rolesObj instanceof Map)) {
                return;
            }
            Map<String, Object> roles = (Map<String, Object>) rolesObj;
            if (roles.isEmpty()) {
                return;
            }
            boolean changed = false;
            for (Map.Entry<String, Map<String, Object>> entry : CONFIG_ROLE_MAPS.entrySet()) {
                if (!roles.containsKey(entry.getKey())) {
                    log.info("Adding missing canned role {} to project config {}",
                            entry.getKey(), platformConfig.get("config_key"));
                    // These canned entries carry no projectKey, because buildCannedRoleMaps uses
                    // topLevel=false.
                    roles.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
                    changed = true;
                }
            }
            if (changed) {
                platformConfig.put("config", objectMapper.writeValueAsString(projectEntity));
            }
        } catch (Exception e) {
            log.warn("Failed to process project configuration for key: {}",
                    platformConfig.get("config_key"), e);
        }
    }

    // ----- Phase 2: reconcile V2 top-level roles array with V1 -----

    /**
     * Adds missing roles to the V2 top-level {@code roles} array, then reconciles existing
     * default (non-project-specific) roles with their V1 counterparts.
     */
    private void reconcileV2GlobalRolesFromV1(JsonConfig config) {
        Object rolesObj = config.get("roles");
        if (rolesObj == null) {
            return;
        }
        List<Map<String, Object>> v2Roles = (List<Map<String, Object>>) rolesObj;

        // Extract V1 global roles.
        // Fall back to canned roles when V1 global roles are absent.
        List<RoleEntity> v1GlobalRoles = ProjectsMigrationUtils.extractGlobalRoles(config, Function.identity());
        // With no V1 global roles, the canned roles serve as the reference, so missing defaults
        // are still added.
        if (v1GlobalRoles.isEmpty()) {
            v1GlobalRoles = new ArrayList<>(CannedRoles.CANNED_ROLES);
        }

        // Index existing default roles in V2 array by name.
        Map<String, Map<String, Object>> v2DefaultRolesByName = v2Roles.stream()
                .filter(V54ReconcileDefaultRoles::isDefaultProjectRole)
                .collect(Collectors.toMap(
                        r -> (String) r.get("name"),
                        r -> r,
                        (a, b) -> a));

        for (RoleEntity v1Role : v1GlobalRoles) {
            Map<String, Object> v2Role = v2DefaultRolesByName.get(v1Role.getName());
            if (v2Role == null) {
                // Missing default role — add it now
                log.info("Adding missing role {} to V2 roles array", v1Role.getName());
                // topLevel=true stamps projectKey "default", so a later run indexes this role as a
                // default and does not add it again.
                v2Roles.add(roleEntityToMap(v1Role, true));
            } else {
                alignRoleFromV1(v2Role, v1Role);
            }
        }
    }

    /**
     * Reconciles V2 roles for each project against their V1 role counterparts.
     */
    private void reconcileV2ProjectRolesFromV1(JsonConfig config) {
        Object rolesObj = config.get("roles");
        if (rolesObj == null) {
            return;
        }
        List<Map<String, Object>> v2Roles = (List<Map<String, Object>>) rolesObj;

        for (ProjectEntity v1Project : ProjectsMigrationUtils.getProjects(config)) {
            Map<String, RoleEntity> v1Roles = v1Project.getRoles();
            // Projects without V1 roles are skipped. Their V2 roles stay untouched.
            if (v1Roles == null || v1Roles.isEmpty()) {
                continue;
            }
            String projectKey = v1Project.getProjectKey();
            for (Map<String, Object> v2Role : v2Roles) {
                // A project's V2 role is aligned only when its name also appears in that project's
                // V1 roles.
                if (!projectKey.equals(v2Role.get("projectKey"))) {
                    continue;
                }
                RoleEntity v1Role = v1Roles.get((String) v2Role.get("name"));
                if (v1Role != null) {
                    alignRoleFromV1(v2Role, v1Role);
                }
            }
        }
    }

    /**
     * Aligns a V2 role map's type with V1, and fills empty environment action bitSets and
     * masks from V1. Environment actions of Project Admin are left untouched.
     */
    private void alignRoleFromV1(Map<String, Object> v2Role, RoleEntity v1Role) {
        // The V1 type always wins, including for Project Admin.
        String v1Type = v1Role.getType().name();
        if (!v1Type.equals(v2Role.get("type"))) {
            log.info("Aligning type for role {} to {}", v2Role.get("name"), v1Type);
            v2Role.put("type", v1Type);
        }

        // For Project Admin, only the type is aligned. Its environment actions are never filled
        // from V1.
        if ("Project Admin".equals(v1Role.getName())) {
            return;
        }

        List<Map<String, Object>> v2EnvActions = (List<Map<String, Object>>) v2Role.get("environmentActions");
        // Fill empty V2 environmentActions' mask and BitSetActions from non-empty V1 values.
        if (v2EnvActions != null && v1Role.getEnvironmentActions() != null) {
            // If V1 repeats an environment id, the first entry is used.
            Map<String, EnvironmentRoleEntity> v1EnvById = v1Role.getEnvironmentActions().stream()
                    .collect(Collectors.toMap(EnvironmentRoleEntity::getId, e -> e, (a, b) -> a));
            for (Map<String, Object> v2Env : v2EnvActions) {
                EnvironmentRoleEntity v1Env = v1EnvById.get((String) v2Env.get("id"));
                if (v1Env == null) {
                    continue;
                }
                String v2EnvBitSet = (String) v2Env.get("bitSetActions");
                String v1EnvBitSet = BitSetUtils.toBase64String(v1Env.getBitSetActions());
                // Filling happens only when V2 is empty and V1 is not, so existing V2 values are
                // never overwritten. The mask is copied together with the bitset so the two stay
                // consistent.
                if (isNullOrEmpty(v2EnvBitSet) && !isNullOrEmpty(v1EnvBitSet)) {
                    v2Env.put("bitSetActions", v1EnvBitSet);
                    v2Env.put("mask", v1Env.getMask());
                }
            }
        }
    }

    private static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ----- Helpers -----

    private static boolean isDefaultProjectRole(Map<String, Object> role) {
        // A role with no projectKey counts as a default role.
        Object projectKey = role.get("projectKey");
        return projectKey == null || "default".equals(projectKey);
    }

    private static Map<String, Map<String, Object>> buildCannedRoleMaps() {
        // Insertion order follows CANNED_ROLES, so missing roles are appended in that order.
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (RoleEntity role : CannedRoles.CANNED_ROLES) {
            result.put(role.getName(), roleEntityToMap(role, false));
        }
        return result;
    }

    /** Converts a V1 {@link RoleEntity} into the V2 JSON map representation. */
    private static Map<String, Object> roleEntityToMap(RoleEntity role, boolean topLevel) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", role.getName());
        map.put("description", role.getDescription());
        map.put("type", role.getType().name());
        map.put("mask", role.getMask());
        // Bitsets are stored as Base64 strings, the same form alignRoleFromV1 checks for
        // emptiness.
        map.put("bitSetActions", BitSetUtils.toBase64String(role.getBitSetActions()));
        if (topLevel) {
            map.put("projectKey", "default");
        }

        List<Map<String, Object>> envActions = new ArrayList<>();
        // A null environment action list becomes an empty list, so "environmentActions" is always
        // present.
        if (role.getEnvironmentActions() == null) {
            map.put("environmentActions", envActions);
            return map;
        }
        for (EnvironmentRoleEntity envAction : role.getEnvironmentActions()) {
            Map<String, Object> envMap = new LinkedHashMap<>();
            envMap.put("id", envAction.getId());
            envMap.put("name", envAction.getName());
            envMap.put("mask", envAction.getMask());
            envMap.put("bitSetActions", BitSetUtils.toBase64String(envAction.getBitSetActions()));
            envActions.add(envMap);
        }
        map.put("environmentActions", envActions);
        return map;
    }
}
