/*
 * Merges a batch of legacy permissions into one Permission by sending them to per-type converters.
 * A registry maps each converter type to its converter, and "repo" is aliased to the artifact
 * converter. fromLegacy first validates the batch: it drops entries with a null or SERVICE type,
 * and it rejects the whole batch if any remaining type has no converter. It then groups the
 * survivors by converter type and lets each converter build one Resource. Finally it builds a
 * Permission named after the first surviving permission's display name, with the earliest created
 * and latest modified times. resourceTypeFromLegacy maps a ResourceType key through the same
 * registry.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Permission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Resource;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.ResourceType;

/**
 * General convert. Trigger appropriate per-resource converters.
 */
@Slf4j
public class LegacyPermissionConverter {

    /**
     * Keyed by converter type plus the "repo" alias; validation and grouping both rely on this
     * map.
     */
    Map<String, LegacyPermissionConverterByType> converters;

    public LegacyPermissionConverter(List<LegacyPermissionConverterByType> converters) {
        // Collectors.toMap throws IllegalStateException if two converters report the same type.
        this.converters = converters.stream().collect(Collectors.toMap(LegacyPermissionConverterByType::getConverterType, c -> c));

        // `artifact` and `repo` types have the same converter
        this.converters.put("repo", this.converters.get("artifact"));
    }

    /***
     * merge legacy permissions of any resource type into a single permission
     * if there are multiple legacy permissions with same resources and targets, take the most recent
     */
    public Optional<Permission> fromLegacy(Collection<LegacyPermission> legacyPermissions) {
        log.info("Converting from legacy permissions: {}", legacyPermissions);

        // Any rejection, whether empty input, all SERVICE entries or an unsupported type, arrives
        // here as an empty list, which leads to Optional.empty() below.
        List<LegacyPermission> filteredLegacyPermissions = validatePermissions(legacyPermissions);
        Map<String, Resource> resourcesMap = convertLegacyPermissions(filteredLegacyPermissions);
        // The name comes from the first permission in the input's iteration order, so that order
        // decides the resulting name.
        Optional<LegacyPermission> filteredPerm = filteredLegacyPermissions.stream().findFirst();

        if (filteredPerm.isEmpty()) {
            return Optional.empty();
        }

        Permission perm = Permission.builder()
                .name(filteredPerm.get().getDisplayName())
                .resources(resourcesMap)
                .created(filteredLegacyPermissions.stream().mapToLong(LegacyPermission::getCreated).min().orElse(0L))
                .modified(filteredLegacyPermissions.stream().mapToLong(LegacyPermission::getModified).max().orElse(0L))
                .build();

        log.info("Successfully converted legacy permissions: [{}] to: [{}]", legacyPermissions, perm);
        return Optional.of(perm);
    }

    /**
     * prepare the content of 'resources' field
     */
    private Map<String, Resource> convertLegacyPermissions(Collection<LegacyPermission> legacyPermissions) {
        // Every resource type was checked against the registry during validation, so this lookup
        // finds a converter; "repo" maps to the artifact converter's type.
        Map<String, List<LegacyPermission>> legacyPermissionsWithSameType = legacyPermissions.stream()
                .collect(Collectors.groupingBy(p -> converters.get(p.getResourceType()).getConverterType()));

        Map<String, Resource> resourcesMap = new HashMap<>();
        // Keyed by the converter type, not the legacy type. "repo" and "artifact" permissions
        // share one group and are converted together under key "artifact".
        legacyPermissionsWithSameType.forEach((type, permissionGroup) -> resourcesMap.put(
                converters.get(type).getConverterType(),
                converters.get(type).fromLegacy(permissionGroup)
        ));

        return resourcesMap;
    }

    /***
     * Validate content
     */
    private List<LegacyPermission> validatePermissions(Collection<LegacyPermission> legacyPermissions) {
        // A null or empty collection yields an empty list.
        if (CollectionUtils.isEmpty(legacyPermissions)) {
            log.warn("Invalid input: empty permissions");
            return Collections.emptyList();
        }

        List<LegacyPermission> filteredLegacyPermissions = legacyPermissions.stream()
                .filter(p -> p.getResourceType() != null && !ResourceType.SERVICE.name().equalsIgnoreCase(p.getResourceType()))
                .toList();

        // When all entries were SERVICE or null-typed, return at once so nothing is checked
        // against the registry.
        if (filteredLegacyPermissions.size() != legacyPermissions.size()) {
            log.info("filtered out {} permissions of type '{}'",
                    (legacyPermissions.size() - filteredLegacyPermissions.size()),
                    ResourceType.SERVICE.name());

            if (filteredLegacyPermissions.isEmpty()) {
                return Collections.emptyList();
            }
        }

        // A single unsupported type rejects the whole batch: types ["build", "foo"] give an empty
        // list, and fromLegacy then returns Optional.empty().
        List<String> invalidResourceTypes = filteredLegacyPermissions.stream()
                .map(LegacyPermission::getResourceType)
                .filter(resourceType -> !converters.containsKey(resourceType))
                .toList();

        if (!invalidResourceTypes.isEmpty()) {
            log.warn("Invalid resource types for permission conversion: " + invalidResourceTypes);
            return Collections.emptyList();
        }

        return filteredLegacyPermissions;
    }

    /**
     * Looks up the registry by ResourceType.getKey() and returns the converter's own type, so a
     * "repo" key resolves to "artifact". A null or unregistered type gives Optional.empty().
     */
    public Optional<String> resourceTypeFromLegacy(ResourceType resourceType) {
        if (resourceType == null) {
            log.debug("Resource type is null");
            return Optional.empty();
        }

        log.debug("Converting from legacy resource type to new resource type: {}", resourceType.getKey());
        LegacyPermissionConverterByType legacyPermissionConverterByType = converters.get(resourceType.getKey());
        if (legacyPermissionConverterByType == null) {
            log.debug("Unsupported resource type {}", resourceType.getKey());
            return Optional.empty();
        }
        return Optional.of(legacyPermissionConverterByType.getConverterType());
    }
}
