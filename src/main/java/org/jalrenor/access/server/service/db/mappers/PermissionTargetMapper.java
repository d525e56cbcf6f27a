/*
 * Converts permission targets between the model's name-to-TargetPatterns maps and
 * DbPermissionTarget rows whose include and exclude pattern and attribute sets are stored as JSON
 * byte arrays. Reading decodes each row's JSON and keys the patterns by target name after checking
 * that every row belongs to the requested permission and resource type. Writing walks resources
 * and their targets, draws a fresh target id for every row from IdGeneratorService, marks
 * Ant-style wildcard names and encodes each set as a sorted JSON array. Legacy requests may use an
 * empty target name: a resource with no targets gets one empty-named target, and blank names are
 * accepted only for legacy requests.
 */
package org.jalrenor.access.server.service.db.mappers;

import com.google.gson.JsonArray;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.db.entity.DbPermissionTarget;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.common.JsonUtils;
import org.springframework.util.AntPathMatcher;

public class PermissionTargetMapper {

    /**
     * Supplies a new id from the "permissions_targets" sequence for every target row built.
     */
    private final IdGeneratorService idGenerator;
    /**
     * Decides isTargetAntPattern for each target name.
     */
    private final AntPathMatcher antPathMatcher;
    private final JsonUtils jsonInstance = JsonUtils.getInstance();
    /**
     * Stored for include and exclude patterns when the set is null or empty, so those columns hold
     * an empty JSON array instead of null.
     */
    private final byte[] emptyJsonByteArr = "[]".getBytes();

    public PermissionTargetMapper(IdGeneratorService idGenerator) {
        this.antPathMatcher = new AntPathMatcher();
        this.idGenerator = idGenerator;
    }

    /**
     * Null or empty input gives an immutable empty map. Rows with a blank target name are
     * validated and decoded but left out of the map, and when two rows share a name the later row
     * replaces the earlier one.
     */
    public Map<String, TargetPatterns> dbTargetsToTargetPatterns(long permId, String resourceType,
            List<DbPermissionTarget> dbPermissionTargets) {
        if (CollectionUtils.isEmpty(dbPermissionTargets)) {
            return Map.of();
        }

        assertValidTargets(permId, resourceType, dbPermissionTargets);

        Map<String, TargetPatterns> targetPatternsMap = new HashMap<>();
        for (DbPermissionTarget dbPermissionTarget : dbPermissionTargets) {
            TargetPatterns targetPatterns = TargetPatterns.builder()
                    .excludePatterns(jsonToSet(dbPermissionTarget.getExcludePatterns()))
                    .includePatterns(jsonToSet(dbPermissionTarget.getIncludePatterns()))
                    .excludeAttributes(jsonToSetForAttributes(dbPermissionTarget.getExcludeAttributes()))
                    .includeAttributes(jsonToSetForAttributes(dbPermissionTarget.getIncludeAttributes())).build();
            if (StringUtils.isNotBlank(dbPermissionTarget.getTargetName())) {
                targetPatternsMap.put(dbPermissionTarget.getTargetName(), targetPatterns);
            }
        }
        return targetPatternsMap;
    }

    /**
     * Throws IllegalStateException as soon as one row has a different permission id or resource
     * type from the requested ones.
     */
    private static void assertValidTargets(long permId, String resourceType,
                                           List<DbPermissionTarget> dbPermissionTargets) {
        dbPermissionTargets.forEach(target -> {
            if (target.getPermId() != permId || !target.getResourceType().equals(resourceType)) {
                throw new IllegalStateException("Cannot map targets from permission id: " + target.getPermId() +
                        " and resource type: " + target.getResourceType() +
                        ", they is different from the requested permission id: " + permId + " and resource type: + " + resourceType);
            }
        });
        List<String> resourceTypes = dbPermissionTargets.stream().map(DbPermissionTarget::getResourceType).distinct()
                .toList();
        if (resourceTypes.size() > 1) {
            throw new IllegalStateException("Cannot map patterns from different resource types: " + resourceTypes
                    + ". PermId: " + permId);
        }
    }

    public Set<String> jsonToSet(byte[] patternsJson) {
        if (patternsJson == null) {
            return Set.of();
        }
        Set<String> patterns = jsonInstance.readValue(patternsJson, Set.class);

        if (patterns != null && patterns.size() == 1) {
            String singleElement = patterns.iterator().next();
            // A single element may hold comma-separated patterns
            if (singleElement != null && singleElement.contains(",")) {
                return Arrays.stream(singleElement.split(","))
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            }
        }
        return patterns;
    }

    /**
     * Same decoding as jsonToSet but without comma splitting, so an attribute value that contains
     * commas stays a single entry.
     */
    public Set<String> jsonToSetForAttributes(byte[] json) {
        if (json == null) {
            return Set.of();
        }

        return jsonInstance.readValue(json, Set.class);
    }

    /**
     * A null permission or a null resources map gives an immutable empty set; otherwise each
     * resource value supplies its own resource type.
     */
    public Set<DbPermissionTarget> permissionToDbPermissionTargets(Permission permission, long permId, boolean isLegacyRequest) {
        if (permission == null || permission.getResources() == null) {
            return Set.of();
        }
        return resourcesToDbPermissionTargets(permission.getResources().values(), permId, isLegacyRequest);
    }

    public Set<DbPermissionTarget> resourcesToDbPermissionTargets(Collection<Resource> resources, long permId, boolean isLegacyRequest) {
        if (resources == null) {
            return Set.of();
        }
        // Targets of all resources are merged into one set.
        return resources.stream()
                .flatMap(resource -> resourceToDbPermissionTargets(permId, resource.getResourceType(), resource, isLegacyRequest).stream())
                .collect(Collectors.toSet());
    }

    /**
     * With a legacy request this modifies the resource's own targets map, so the caller sees the
     * added empty-named target afterwards.
     */
    private Set<DbPermissionTarget> resourceToDbPermissionTargets(long permId, String resourceType, Resource resource, boolean isLegacyRequest) {
        if (resource == null || resource.getTargets() == null) {
            return Set.of();
        }
        putEmptyTargetInCaseOfNoTargets(resource, isLegacyRequest);

        return resource.getTargets().entrySet().stream()
                .map(targetEntry ->
                        targetPatternToNewDbPermissionTarget(permId, resourceType, targetEntry.getKey(), targetEntry.getValue(), isLegacyRequest)
                )
                .collect(Collectors.toSet());
    }

    /**
     * The empty name with default TargetPatterns stands for the whole resource in legacy requests,
     * so a resource with no targets still produces one row. Non-legacy requests with no targets
     * produce no rows.
     */
    private void putEmptyTargetInCaseOfNoTargets(Resource resource, boolean isLegacyRequest) {
        if (isLegacyRequest && resource.getTargets().isEmpty()) {
            resource.getTargets().put("", TargetPatterns.builder().build());
        }
    }

    /**
     * Like resourceToDbPermissionTargets, but the resource type is passed in and an empty targets
     * map gives no rows, whatever the legacy flag.
     */
    public Set<DbPermissionTarget> targetsToDbPermissionTargets(long permId, String resourceType,
            Map<String, TargetPatterns> targets, boolean isLegacyRequest) {
        if (targets == null) {
            return Set.of();
        }
        return targets.entrySet().stream()
                .map(t -> targetPatternToNewDbPermissionTarget(permId, resourceType, t.getKey(), t.getValue(), isLegacyRequest))
                .collect(Collectors.toSet());
    }

    /**
     * Every call draws a new id, so mapping the same target twice gives two rows with different
     * ids.
     */
    private DbPermissionTarget targetPatternToNewDbPermissionTarget(long permId, String resourceType, String targetName,
                                                                    TargetPatterns targetPatterns, boolean isLegacyRequest) {
        // Non-legacy requests reject blank target names or resource types; legacy requests skip
        // this check so the empty-named target inserted above can be stored.
        if (!isLegacyRequest && (Strings.isBlank(targetName) || Strings.isBlank(resourceType))) {
            throw new IllegalArgumentException("Target name and Resource Type cannot be empty, perm id " + permId + " resource type " + resourceType);
        }

        DbPermissionTarget.DbPermissionTargetBuilder permissionTargetBuilder = DbPermissionTarget.builder()
                .targetId(nextPermissionTargetId()).permId(permId).resourceType(resourceType).targetName(targetName)
                .isTargetAntPattern(isPattern(targetName));

        // Without patterns the row has no pattern or attribute JSON set at all, not even the
        // empty-array default.
        if (targetPatterns == null) {
            return permissionTargetBuilder.build();
        }

        // Include and exclude patterns fall back to "[]", while the attribute columns below stay
        // unset.
        permissionTargetBuilder.includePatterns(addPatternsJson(targetPatterns.getIncludePatterns(), emptyJsonByteArr));

        permissionTargetBuilder.excludePatterns(addPatternsJson(targetPatterns.getExcludePatterns(), emptyJsonByteArr));

        // Attribute patterns stay null when missing or empty
        if (targetPatterns.getIncludeAttributes() != null && !targetPatterns.getIncludeAttributes().isEmpty()) {
            permissionTargetBuilder.includeAttributes(addPatternsJson(targetPatterns.getIncludeAttributes(), null));
        }
        if (targetPatterns.getExcludeAttributes() != null && !targetPatterns.getExcludeAttributes().isEmpty()) {
            permissionTargetBuilder.excludeAttributes(addPatternsJson(targetPatterns.getExcludeAttributes(), null));
        }

        return permissionTargetBuilder.build();
    }

    /**
     * Sorting makes the stored bytes independent of set iteration order; {"b", "a"} is stored as
     * ["a","b"], so equal sets always give identical JSON.
     */
    private byte[] addPatternsJson(Set<String> patterns, byte[] defaultVal) {
        if (patterns == null || patterns.isEmpty()) {
            return defaultVal;
        }
        JsonArray jsonPatterns = new JsonArray();
        patterns.stream().sorted().forEach(jsonPatterns::add);
        return jsonPatterns.toString().getBytes();
    }

    /**
     * True for names with Ant wildcards, such as "libs-*", and false for a plain name such as
     * "libs-release".
     */
    private boolean isPattern(String name) {
        return antPathMatcher.isPattern(name);
    }

    private long nextPermissionTargetId() {
        return idGenerator.nextId("permissions_targets");
    }
}
