/*
 * Converts the legacy permissions in a backup JSON into the v2 permission model and adds a list
 * that maps old permission names to new ones. convert turns each raw permission map into a
 * LegacyPermission and drops actions whose principal is not among the exported users or groups. It
 * then lets the converter validate and filter the list, groups it by display name, and turns each
 * group into at most one v2 Permission. Finally it replaces "permissions" and sets
 * "permission_names_mapper". One LegacyPermissionConverterImpl, built from seven resource-type
 * converters, serves both conversion and name mapping.
 */
package org.jalrenor.access.server.service.backup.migration.v19;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.service.backup.migration.v19.converter.ArtifactConverter;
import org.jalrenor.access.server.service.backup.migration.v19.converter.BuildConverter;
import org.jalrenor.access.server.service.backup.migration.v19.converter.DestinationConverter;
import org.jalrenor.access.server.service.backup.migration.v19.converter.LegacyPermissionConverterImpl;
import org.jalrenor.access.server.service.backup.migration.v19.converter.PipeIntegConverter;
import org.jalrenor.access.server.service.backup.migration.v19.converter.PipeNodePoolConverter;
import org.jalrenor.access.server.service.backup.migration.v19.converter.PipeSourceConverter;
import org.jalrenor.access.server.service.backup.migration.v19.converter.ReleaseBundleConverter;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.PermissionAction;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.PermissionPrincipalType;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.Permission;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.PermissionNameMapper;
import org.jalrenor.common.JsonUtils;
import org.springframework.util.CollectionUtils;

@Slf4j
public class V19PermissionsV2 implements JsonConfigConverter {

    /**
     * A plain Jackson mapper that turns v2 objects into Maps, so JsonConfig keeps holding generic
     * JSON structures rather than model instances.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final LegacyPermissionConverterImpl permissionConverter = getPermissionConverter();

    @Override
    public void convert(JsonConfig config) {
        List<Map<String, Object>> rawLegacyPermissions = (List<Map<String, Object>>) config.get("permissions");
        // With no permissions the method returns early, so neither "permissions" nor
        // "permission_names_mapper" is written.
        if (CollectionUtils.isEmpty(rawLegacyPermissions)) {
            return;
        }
        JsonUtils jsonUtils = JsonUtils.getInstance();
        Set<String> usernames = getUsernames(config);
        Set<String> groupNames = getGroupNames(config);
        // Each raw map goes through a JSON tree into LegacyPermission before redundant actions are
        // removed.
        List<LegacyPermission> legacyPermissions = rawLegacyPermissions.stream()
                .map(jsonUtils::valueToTree)
                .map(x -> jsonUtils.treeToValue(x, LegacyPermission.class))
                .map(permission -> getPermissionWithoutRedundantActions(permission, usernames, groupNames))
                .toList();
        // The validated list feeds both the v2 conversion and the name mapper, so a permission
        // dropped here appears in neither.
        legacyPermissions = permissionConverter.validateAndFilterPermissions(legacyPermissions);
        List<Permission> permissions = convertLegacyPermissions(legacyPermissions);
        List<Map> convertedPermissions = permissions.stream()
                .map(x -> mapper.convertValue(x, Map.class))
                .toList();
        config.set("permissions", convertedPermissions);

        // Built from the legacy list rather than the grouped result, so several legacy permissions
        // sharing a display name each produce a mapper entry with the same nameV2.
        List<Map> permissionsMapperList = generatePermissionsMapper(legacyPermissions);
        config.set("permission_names_mapper", permissionsMapperList);
    }

    private List<Map> generatePermissionsMapper(List<LegacyPermission> legacyPermissions) {
        List<PermissionNameMapper> mappers = new ArrayList<>();
        for (LegacyPermission legPermission : legacyPermissions) {
            Optional<String> resourceTypeV2 = permissionConverter.resourceTypeFromLegacy(legPermission.getResourceType());
            // A resource type without a v2 equivalent gets no mapper entry, only a warning; the
            // loop continues with the next permission.
            if (resourceTypeV2.isEmpty()) {
                log.warn("Cannot generate permission mapper for perm {}", legPermission);
                continue;
            }
            mappers.add(PermissionNameMapper.builder()
                    .nameV2(legPermission.getDisplayName())
                    .resourceTypeV2(resourceTypeV2.get())
                    .nameIdentifierV1(legPermission.getName())
                    .build());
        }
        return mappers.stream().map(x -> mapper.convertValue(x, Map.class)).toList();
    }

    private Set<String> getUsernames(JsonConfig config) {
        List<Map<String, Object>> users = (List<Map<String, Object>>) config.get("users");
        // A missing users list yields an empty set, which isValidAction treats as "keep every user
        // action".
        if (users == null) {
            return Set.of();
        }
        return users.stream().map(x -> x.get("username")).map(String.class::cast).collect(Collectors.toSet());
    }

    private Set<String> getGroupNames(JsonConfig config) {
        List<Map<String, Object>> groups = (List<Map<String, Object>>) config.get("groups");
        if (groups == null) {
            return Set.of();
        }
        return groups.stream().map(x -> x.get("name")).map(String.class::cast).collect(Collectors.toSet());
    }

    /**
     * Copies the permission with only the valid actions; collecting into a Set also collapses
     * actions that are equal.
     */
    private LegacyPermission getPermissionWithoutRedundantActions(LegacyPermission permission, Set<String> usernames, Set<String> groupNames) {
        return permission.toBuilder()
                .actions(permission.getActions().stream()
                        .filter(x -> isValidAction(x, usernames, groupNames))
                        .collect(Collectors.toSet()))
                .build();
    }

    /**
     * Any principal type other than USER is checked against the group names. With users {alice}, a
     * USER action for bob is dropped; with no users exported at all, it is kept.
     */
    private boolean isValidAction(PermissionAction action, Set<String> usernames, Set<String> groupNames) {
        return action.getPrincipalType() == PermissionPrincipalType.USER ?
                usernames.isEmpty() || usernames.contains(action.getPrincipal()) :
                groupNames.isEmpty() || groupNames.contains(action.getPrincipal());
    }

    /**
     * groupingBy uses a HashMap, so output order does not follow input order. Each display-name
     * group goes to fromLegacy, and groups yielding an empty Optional are left out.
     */
    public List<Permission> convertLegacyPermissions(List<LegacyPermission> legacyPermissions) {
        return legacyPermissions.stream().collect(Collectors.groupingBy(LegacyPermission::getDisplayName)).values().stream()
                .map(permissionConverter::fromLegacy)
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Called from the field initializer, so each instance gets its own converter with this fixed
     * list of resource-type converters.
     */
    private static LegacyPermissionConverterImpl getPermissionConverter() {
        return new LegacyPermissionConverterImpl(List.of(
                new ArtifactConverter(), new BuildConverter(),
                new ReleaseBundleConverter(), new PipeSourceConverter(),
                new PipeIntegConverter(), new PipeNodePoolConverter(), new DestinationConverter()));
    }
}
