/*
 * Strips the "-cache" suffix from target names in a JSON config's permissions, working only on the
 * targets map under each permission's "resources" → "artifact" entry. For each permission, convert
 * finds the target names ending in the suffix, and processPermissionTargets renames them in place.
 * If the name without the suffix already exists, the suffixed target is dropped and the existing
 * one is kept. A debug or warn line is logged for each target, and a summary count is logged at
 * the end.
 */
package org.jalrenor.access.server.service.backup.migration.v48;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.springframework.util.CollectionUtils;

@Slf4j
public class V48RemoveCacheSuffixFromPermissionTargets implements JsonConfigConverter {
    private static final String REPO_CACHE_SUFFIX = "-cache";
    private static final String ARTIFACT_RESOURCE_TYPE = "artifact";

    @Override
    @SuppressWarnings("unchecked")
    public void convert(JsonConfig config) {
        List<Map<String, Object>> permissions = (List<Map<String, Object>>) config.get("permissions");
        // CollectionUtils.isEmpty covers both a missing "permissions" entry and an empty list, so
        // either case leaves the config unchanged.
        if (CollectionUtils.isEmpty(permissions)) {
            return;
        }

        log.debug("Removing -cache suffix from permission targets for artifact and repo resource types");
        int totalTargetsUpdated = 0;
        for (Map<String, Object> permission : permissions) {
            Map<String, Object> targets = getPermissionTargets(permission);
            if (targets == null || targets.isEmpty()) {
                continue;
            }

            // Names are gathered first and changed afterwards, because removing keys while
            // iterating targets.keySet() would throw ConcurrentModificationException.
            List<String> targetsToRename = new ArrayList<>();

            for (String targetName : targets.keySet()) {
                if (targetName != null && targetName.endsWith(REPO_CACHE_SUFFIX)) {
                    targetsToRename.add(targetName);
                }
            }

            totalTargetsUpdated += processPermissionTargets(permission, targetsToRename, targets);
        }

        if (totalTargetsUpdated > 0) {
            // The second count is every permission in the config, not only those whose targets
            // changed.
            log.info("Removed -cache suffix from {} target(s) across {} permission(s)",
                    totalTargetsUpdated, permissions.size());
        }
    }

    /**
     * Extracts the targets map from a permission object for the artifact resource type.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getPermissionTargets(Map<String, Object> permission) {
        Map<String, Object> resources = (Map<String, Object>) permission.get("resources");
        if (resources == null || resources.isEmpty()) {
            return null;
        }

        Map<String, Object> resource = (Map<String, Object>) resources.get(ARTIFACT_RESOURCE_TYPE);
        if (resource == null) {
            return null;
        }

        // Returns the live targets map, or null if the key is missing, so later edits change the
        // config itself.
        return (Map<String, Object>) resource.get("targets");
    }

    private static int processPermissionTargets(Map<String, Object> permission, List<String> targetsToRename, Map<String, Object> targets) {
        int totalTargetsUpdated = 0;
        for (String oldTargetName : targetsToRename) {
            // Cuts off exactly the suffix length, for example "libs-cache" (10 characters) minus 6
            // becomes "libs".
            String newTargetName = oldTargetName.substring(0, oldTargetName.length() - REPO_CACHE_SUFFIX.length());
            // On a collision the existing name wins, and the suffixed target's patterns are
            // discarded rather than merged.
            if (targets.containsKey(newTargetName)) {
                targets.remove(oldTargetName);
                totalTargetsUpdated++;
                log.warn("Duplicate target found in permission '{}' for resource type '{}': both '{}' and '{}' exist. Removing '{}' and keeping '{}'",
                        permission.get("name"), ARTIFACT_RESOURCE_TYPE, oldTargetName, newTargetName, oldTargetName, newTargetName);
            } else {
                Object targetPatterns = targets.remove(oldTargetName);
                // A suffixed key mapped to null is removed without being reinserted and is not
                // counted.
                if (targetPatterns != null) {
                    targets.put(newTargetName, targetPatterns);
                    totalTargetsUpdated++;
                    log.debug("Renamed target '{}' to '{}' in permission '{}' for resource type '{}'",
                            oldTargetName, newTargetName, permission.get("name"), ARTIFACT_RESOURCE_TYPE);
                }
            }
        }
        return totalTargetsUpdated;
    }
}
