package org.jalrenor.access.server.service.converter.permission;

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
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.permission.LegacyToCurrentPermissionMapper;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.exception.PermissionConversionException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.converter.LegacyPermissionConverter;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.common.JsonUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LegacyPermissionConverterImpl implements LegacyPermissionConverter {

    public static final String INVALID_INPUT_EMPTY_PERMISSIONS = "Invalid input: empty permissions";
    public static final String NAME_DELIMITER = "_";


    private final JsonUtils jsonUtils = JsonUtils.getInstance();
    public static final String PERMISSION_IDENTIFIER = "permissionIdentifier";

    Map<String, LegacyPermissionConverterByType> converters;

    private final AccessNodeIdProvider accessNodeIdProvider;

    @Autowired
    public LegacyPermissionConverterImpl(List<LegacyPermissionConverterByType> converters, AccessNodeIdProvider accessNodeIdProvider) {
        // Collectors.toMap throws if two converters report the same type.
        this.converters = converters.stream().collect(Collectors.toMap(LegacyPermissionConverterByType::getConverterType, c -> c));
        // Alias so legacy REPO permissions are handled by the artifact converter. Their v2
        // resource key comes out as "artifact".
        this.converters.put("repo", this.converters.get("artifact")); //map between our internal repo type to artifact type name
        this.accessNodeIdProvider = accessNodeIdProvider;
    }

    /**
     * Converts from legacy permissions to the new model. Throws on empty input, unsupported resource types
     * or permissions with different permission identifiers.
     * The permissions from input should all originate from the same V2 permission name (either same identifier or name)
     * These permissions will be merged into a single merged V2 model permission.
     *
     * @param legacyPermissions permissions to convert
     * @return the new permission v2 resource model.
     */
    @Override
    public Permission fromLegacy(Collection<org.jalrenor.access.server.model.Permission> legacyPermissions) {
        log.debug("Converting from legacy permissions: {}", legacyPermissions);
        // Validation runs first, so every legacy type below has a key in converters and all inputs
        // share one identifier.
        assertValidPermissions(legacyPermissions);
        Map<String, Resource> resourcesMap = convertLegacyPermissions(legacyPermissions);
        // all legacy permissions that were converted from v2 permission, has the same name (permission identifier)
        Optional<org.jalrenor.access.server.model.Permission> filteredPerm = legacyPermissions.stream().findFirst();
        if (filteredPerm.isEmpty()) {
            throw new PermissionConversionException(INVALID_INPUT_EMPTY_PERMISSIONS);
        }
        var perm = Permission.builder()
                .name(getPermissionName(filteredPerm.get()))
                .resources(resourcesMap)
                // created is the earliest and modified the latest of all legacy permissions
                .created(legacyPermissions.stream().mapToLong(org.jalrenor.access.server.model.Permission::getCreated).min().orElse(0))
                .modified(legacyPermissions.stream().mapToLong(org.jalrenor.access.server.model.Permission::getModified).max().orElse(0))
                .build();
        log.debug("Successfully converted legacy permissions: [{}] to: [{}]", legacyPermissions, perm);
        return perm;
    }

    private Map<String, Resource> convertLegacyPermissions(Collection<org.jalrenor.access.server.model.Permission> legacyPermissions) {
        // The grouping key is the converter type, so "repo" and "artifact" permissions form one
        // group, stored under "artifact".
        Map<String, List<org.jalrenor.access.server.model.Permission>> legacyPermissionsWithSameType = legacyPermissions.stream()
                .collect(Collectors.groupingBy(p -> converters.get(p.getResourceType().name().toLowerCase(Locale.ROOT)).getConverterType()));
        // For every type, aggregate the permissions into a single item in the resource map
        Map<String, Resource> resourcesMap = new HashMap<>();
        legacyPermissionsWithSameType.forEach((type, permissionGroup) ->
                resourcesMap.put(converters.get(type).getConverterType(), converters.get(type).fromLegacy(permissionGroup)));
        return resourcesMap;
    }

    /**
     * Converts to legacy permissions. Resources with empty or unsupported resource types are skipped.
     * The multiple permissions have all base permission details with their own resource type.
     * @param permission v2 permission to convert.
     * @return list of legacy permissions.
     */
    @Override
    public Collection<org.jalrenor.access.server.model.Permission> toLegacy(Permission permission) {
        log.debug("Converting new permission model to legacy permissions: {}", permission);
        if (permission == null) {
            throw new PermissionConversionException(INVALID_INPUT_EMPTY_PERMISSIONS);
        }
        org.jalrenor.access.server.model.Permission basePermission = toBasePermission(permission);
        // Empty and unknown resource keys are filtered out before converters.get. Each remaining
        // resource yields one or more legacy permissions sharing the base fields.
        List<org.jalrenor.access.server.model.Permission> legacyPermissions = permission.getResources().entrySet().stream()
                .filter(entry -> filterUnsupportedResources(permission.getName(), entry))
                .flatMap(r -> converters.get(r.getKey().toLowerCase(Locale.ROOT))
                        .toLegacy(r.getValue(), basePermission)
                        .stream()).toList();
        log.debug("Successfully converted permission: [{}] to legacy permissions: [{}]", permission, legacyPermissions);
        return legacyPermissions;
    }

    @Override
    public Optional<ResourceType> toLegacyResourceType(String resourceType) {
        log.debug("Converting new resource type to legacy resource type: {}", resourceType);
        if (resourceType == null) {
            return Optional.empty();
        }
        LegacyPermissionConverterByType legacyPermissionConverterByType = converters.get(resourceType.toLowerCase(Locale.ROOT));
        if (legacyPermissionConverterByType == null) {
            log.debug("Unsupported resource type {}", resourceType);
            return Optional.empty();
        }
        ResourceType type = legacyPermissionConverterByType.getLegacyResourceType();
        return Optional.of(type);
    }

    @Override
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

    // Skip unsupported resource types in the new model
    private boolean filterUnsupportedResources(String permissionName, Map.Entry<String, Resource> entry) {
        if (StringUtils.isEmpty(entry.getKey())) {
            log.debug("Permission {} with empty resource type -> ignoring", permissionName);
            return false;
        } else if (converters.get(entry.getKey().toLowerCase(Locale.ROOT)) == null) {
            log.debug("Permission {} with unsupported resource type {}", permissionName, entry.getKey());
            return false;
        }
        return true;
    }

    /**
     * This is a template: actions start empty and SERVICE is replaced by
     * addLegacyActionsAndResourceType. The PermissionIdentifier JSON in customData is merged with
     * each target's data and read back by fromSameOrigin.
     */
    private org.jalrenor.access.server.model.Permission toBasePermission(Permission permission) {
        return PermissionImpl.builder()
                .name(permission.getName())
                .actions(Collections.emptySet())
                .resourceType(ResourceType.SERVICE)
                .displayName(permission.getName())
                .created(permission.getCreated())
                .modified(permission.getModified())
                // store the V2 API source of the permission in the permission serviceId and customdata
                .serviceId(accessNodeIdProvider.getAccessServerId())
                .customData(jsonUtils.valueToString(new PermissionIdentifier(permission.getName())))
                .implicit(permission.isImplicit())
                .build();
    }

    /**
     * Checks run in order: empty input, then unknown or null types (IllegalArgumentException),
     * then mixed origins.
     */
    private void assertValidPermissions(Collection<org.jalrenor.access.server.model.Permission> legacyPermissions) {
        if (CollectionUtils.isEmpty(legacyPermissions)) {
            throw new PermissionConversionException(INVALID_INPUT_EMPTY_PERMISSIONS);
        }
        List<ResourceType> invalidResourceTypes = legacyPermissions.stream()
                .map(org.jalrenor.access.server.model.Permission::getResourceType)
                .filter(resourceType -> resourceType == null || !converters.containsKey(resourceType.name().toLowerCase(Locale.ROOT)))
                .toList();
        if (!invalidResourceTypes.isEmpty()) {
            throw new IllegalArgumentException("Invalid resource types for permission conversion: " + invalidResourceTypes);
        }
        if (!fromSameOrigin(legacyPermissions)) {
            throw new PermissionConversionException("cannot convert multiple permissions originated from v2 with different permission identifiers");
        }
    }

    /**
     * All legacy permissions must resolve to the same permission identifier.
     * @param legacyPermissions permissions.
     * @return true if can be considered as in the same "permission identifier" group.
     */
    private boolean fromSameOrigin(Collection<org.jalrenor.access.server.model.Permission> legacyPermissions) {
        // Exactly one distinct identifier is required, and an empty identifier counts as a value
        // too.
        return legacyPermissions.stream()
                .map(PermissionIdentifier::resolveIdentifier)
                .distinct()
                .count() == 1;
    }

    private String getPermissionName(org.jalrenor.access.server.model.Permission firstPerm) {
        // An empty identifier falls back to the display name of the first permission.
        String permissionIdentifier = PermissionIdentifier.resolveIdentifier(firstPerm);
        return permissionIdentifier.isEmpty() ? firstPerm.getDisplayName() : permissionIdentifier;
    }

    private String getLegacyName(String name, String resourceType) {
        return name + NAME_DELIMITER + resourceType;
    }

    @Override
    public String getLegacyName(String name, ResourceType resourceType) {
        // resourceType must be non-null, since the fallback argument is evaluated before orElse.
        // Types no converter maps fall back to the lower-cased enum name.
        return getLegacyName(name, resourceTypeFromLegacy(resourceType).orElse(resourceType.name().toLowerCase(Locale.ROOT)));
    }

    @Override
    public Action fromLegacyAction(org.jalrenor.access.common.Action action) {
        return LegacyToCurrentPermissionMapper.actionsFromLegacy(action);
    }
}
