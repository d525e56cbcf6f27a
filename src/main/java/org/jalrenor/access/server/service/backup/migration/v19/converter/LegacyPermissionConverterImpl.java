/*
 * Converts a group of legacy permissions into one v2 Permission by handing each resource type to a
 * per-type converter. fromLegacy first runs validateAndFilterPermissions, which drops
 * service-typed entries, rejects unknown types and requires one shared identifier. The remaining
 * entries are grouped by converter type, and each group becomes one Resource in the result map.
 * The converters map is built once in the constructor and is the shared state every method reads.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.server.exception.PermissionConversionException;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.ResourceType;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.Permission;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.Resource;

@Slf4j
public class LegacyPermissionConverterImpl {

    // Converters keyed by their resource type.
    Map<String, LegacyPermissionConverterByType> converters;

    public LegacyPermissionConverterImpl(List<LegacyPermissionConverterByType> converters) {
        // Collectors.toMap throws IllegalStateException if two converters report the same
        // converter type, so each type must be registered only once.
        this.converters = converters.stream().collect(Collectors.toMap(LegacyPermissionConverterByType::getConverterType, c -> c));
        // The "repo" key reuses the artifact converter, whose getConverterType still returns
        // "artifact", so repo permissions resolve to, and are stored under, "artifact".
        this.converters.put("repo", this.converters.get("artifact")); // repo and artifact have the same converter
    }

    /**
     * Looks up by getKey(), not by the lowercased enum name used elsewhere; a null type or a key
     * with no converter gives empty, and "repo" gives "artifact".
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

    public Optional<Permission> fromLegacy(Collection<LegacyPermission> legacyPermissions) {

        log.debug("Converting from legacy permissions: {}", legacyPermissions);

        // Throws on null, empty, unknown-type or mixed-identifier input; returns an empty list
        // only when every entry was service-typed or had no resource type.
        List<LegacyPermission> filteredLegacyPermissions = validateAndFilterPermissions(legacyPermissions);
        Map<String, Resource> resourcesMap = convertLegacyPermissions(filteredLegacyPermissions);

        // An empty filtered list means nothing survived the filter, so no permission is produced;
        // convertLegacyPermissions has already returned an empty map for it.
        Optional<LegacyPermission> filteredPerm = filteredLegacyPermissions.stream().findFirst();
        if (filteredPerm.isEmpty()) {
            return Optional.empty();
        }

        // The name comes from the first permission only, and fromSameOrigin guarantees the rest
        // share its identifier. Created is the earliest and modified the latest timestamp: created
        // 100 and 50 with modified 200 and 300 give created 50 and modified 300. orElse(0) is not
        // reached because the list is non-empty here.
        Permission perm = Permission.builder().name(getPermissionName(filteredPerm.get())).resources(resourcesMap)
                .created(filteredLegacyPermissions.stream().mapToLong(LegacyPermission::getCreated).min().orElse(0)).modified(filteredLegacyPermissions.stream().mapToLong(LegacyPermission::getModified).max().orElse(0)).build();
        log.debug("Successfully converted legacy permissions: [{}] to: [{}]", legacyPermissions, perm);
        return Optional.of(perm);
    }

    private Map<String, Resource> convertLegacyPermissions(Collection<LegacyPermission> legacyPermissions) {
        // Grouped by converter type, so "repo" and "artifact" permissions are converted together
        // under "artifact".
        Map<String, List<LegacyPermission>> legacyPermissionsWithSameType = legacyPermissions.stream().collect(Collectors.groupingBy(p -> converters.get(p.getResourceType().name().toLowerCase(Locale.ROOT)).getConverterType()));
        Map<String, Resource> resourcesMap = new HashMap<>();

        // Each group key is itself a converter type and therefore a key of converters; that
        // converter's fromLegacy turns the whole group into one Resource.
        legacyPermissionsWithSameType.forEach((type, permissionGroup) -> resourcesMap.put(converters.get(type).getConverterType(), converters.get(type).fromLegacy(permissionGroup)));
        return resourcesMap;
    }


    private String getPermissionName(LegacyPermission firstPerm) {
        String permissionIdentifier = PermissionIdentifier.resolveIdentifier(firstPerm);
        // An empty identifier, from absent or unparseable custom data or a missing
        // permissionIdentifier field, falls back to the display name.
        return permissionIdentifier.isEmpty() ? firstPerm.getDisplayName() : permissionIdentifier;
    }

    public List<LegacyPermission> validateAndFilterPermissions(Collection<LegacyPermission> legacyPermissions) {
        if (CollectionUtils.isEmpty(legacyPermissions)) {
            throw new PermissionConversionException("Invalid input: empty permissions");
        }

        // Filter out service-type resource type
        List<LegacyPermission> filteredLegacyPermissions = legacyPermissions.stream().filter(p -> p.getResourceType() != null && !ResourceType.SERVICE.name().equalsIgnoreCase(p.getResourceType().name())).toList();
        if (filteredLegacyPermissions.size() != legacyPermissions.size()) {
            log.info("filtered out {} permissions of type '{}'", legacyPermissions.size() - filteredLegacyPermissions.size(), ResourceType.SERVICE.name());
            // Filtering everything away returns empty rather than throwing, so fromLegacy yields
            // an empty Optional.
            if (filteredLegacyPermissions.isEmpty()) {
                return Collections.emptyList();
            }
        }

        // Check for invalid resource types
        List<ResourceType> invalidResourceTypes = filteredLegacyPermissions.stream().map(LegacyPermission::getResourceType).filter(resourceType -> resourceType == null || !converters.containsKey(resourceType.name().toLowerCase(Locale.ROOT))).toList();
        if (!invalidResourceTypes.isEmpty()) {
            throw new IllegalArgumentException("Invalid resource types for permission conversion: " + invalidResourceTypes);
        }

        // Make sure that all the permissions are all derived from the same v2 permission object
        if (!fromSameOrigin(filteredLegacyPermissions)) {
            throw new PermissionConversionException("cannot convert multiple permissions originated from v2 with different permission identifiers");
        }

        return filteredLegacyPermissions;
    }

    private boolean fromSameOrigin(Collection<LegacyPermission> legacyPermissions) {
        // Permissions without an identifier all resolve to "", so a batch with no identifiers
        // passes. Mixing one entry that has an identifier with one that does not gives two
        // distinct values and fails.
        return legacyPermissions.stream().map(PermissionIdentifier::resolveIdentifier).distinct().count() == 1;
    }
}
