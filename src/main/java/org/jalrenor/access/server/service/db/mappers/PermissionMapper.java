/*
 * Converts permissions between the API model and the database form, where a permission row is
 * stored apart from its action and target rows. Writing needs only the row: the caller supplies
 * the id, the name is stored lowercased and must not be blank, and a blank type defaults to
 * "PUBLIC". Reading combines the row with its actions and targets, grouped into one Resource per
 * resource type. The contents of each resource are built by the passed-in action and target
 * mappers, with the user and group lookup maps.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.access.server.db.entity.DbPermissionTarget;
import org.jalrenor.access.server.db.entity.DbPermissionV2;
import org.jalrenor.access.server.exception.PermissionConversionException;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface PermissionMapper {

    /**
     * The id comes from the caller, not from the permission.
     */
    @Mapping(target = "id", expression = "java(id)")
    @Mapping(target = "lowerName", expression = "java(toPermissionNameToLower(permission))")
    @Mapping(target = "permissionType", expression = "java(toPermissionType(permission))")
    DbPermissionV2 permissionToDbPermission(Permission permission, long id);

    /**
     * implicit is not filled from the database row.
     */
    @Mapping(target = "resources", expression = "java(dbTargetsAndActionsToResources(permission.getId(), actionsMapper, targetsMapper, actions, targets, involvedUsersMap, involvedGroupsMap))")
    @Mapping(ignore = true, target = "implicit")
    Permission dbPermissionToPermission(
            DbPermissionV2 permission,
            PermissionActionMapper actionsMapper,
            PermissionTargetMapper targetsMapper,
            List<DbPermissionAction> actions,
            List<DbPermissionTarget> targets,
            Map<Long, String> involvedUsersMap,
            Map<Long, String> involvedGroupsMap);

    default Map<String, Resource> dbTargetsAndActionsToResources(
            long permId,
            PermissionActionMapper actionsMapper,
            PermissionTargetMapper targetsMapper,
            List<DbPermissionAction> actions,
            List<DbPermissionTarget> targets,
            Map<Long, String> involvedUsersMap,
            Map<Long, String> involvedGroupsMap) {
        // Null or empty lists give an empty grouping, so every lookup below falls back to an empty
        // list.
        Map<String, List<DbPermissionTarget>> groupedTargets = CollectionUtils.isEmpty(targets) ?
                Map.of() : targets.stream().collect(Collectors.groupingBy(DbPermissionTarget::getResourceType));
        Map<String, List<DbPermissionAction>> groupedActions = CollectionUtils.isEmpty(actions) ?
                Map.of() : actions.stream().collect(Collectors.groupingBy(DbPermissionAction::getResourceType));

        // The resource types are the union of both lists, so a type with actions but no targets,
        // or the reverse, still gets a Resource. For example, actions for read and write plus one
        // target for read give two resources, and write's targets are built from an empty list.
        Set<String> resourceTypes = Stream.concat(CollectionUtils.emptyIfNull(actions).stream()
                                .map(DbPermissionAction::getResourceType),
                        CollectionUtils.emptyIfNull(targets).stream()
                                .map(DbPermissionTarget::getResourceType))
                .collect(Collectors.toSet());
        // A HashMap, so the order of resources in the result is not defined.
        Map<String, Resource> parsedResource = new HashMap<>();
        for (String resourceType : resourceTypes) {
            List<DbPermissionAction> curResourceActions = groupedActions.getOrDefault(resourceType, List.of());
            List<DbPermissionTarget> curResourceTargets = groupedTargets.getOrDefault(resourceType, List.of());
            // Both helper mappers receive the permission id and resource type along with only this
            // type's rows.
            Resource curResource = Resource.builder()
                    .resourceType(resourceType)
                    .actions(actionsMapper.dbPermissionActionsToPermissionActions(
                            permId, resourceType, curResourceActions, involvedUsersMap, involvedGroupsMap))
                    .targets(targetsMapper.dbTargetsToTargetPatterns(permId, resourceType, curResourceTargets))
                    .build();
            parsedResource.put(resourceType, curResource);
        }
        return parsedResource;
    }

    default String toPermissionNameToLower(Permission permission) {
        // isBlank is true for null, empty and whitespace-only names, and all of these throw rather
        // than yield an empty lower name.
        if (Strings.isBlank(permission.getName())) {
            throw new PermissionConversionException("Permission cannot be with an empty or blank name");
        }
        return permission.getName().toLowerCase();
    }

    /**
     * Null, empty or whitespace-only types all become "PUBLIC"; any other value is stored
     * unchanged.
     */
    default String toPermissionType(Permission permission) {
        if (Strings.isBlank(permission.getPermissionType())) {
            return "PUBLIC";
        }
        return permission.getPermissionType();
    }

}
