/*
 * Turns stored project role data into implicit permissions for a set of groups or for a set of
 * users. Each role entry returned by the storage service becomes a Resource. Its targets cover
 * every named resource with fixed patterns, and its action set is decoded from a bitmask by the
 * mapper registered for the entry's resource type. Each listed user and group receives that same
 * action set. The Resource is wrapped in a PermissionSpec named after the project key and resource
 * type key, and then copied into a Permission. The mapper map is built once in the constructor and
 * is only read afterwards.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.db.ProjectsV2PermissionsStorageService;
import org.jalrenor.access.server.service.permission.v2.PermissionSpec;
import org.jalrenor.access.server.service.projects.permissions.mapper.RolePermissionMapper;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProjectsPermissionsV2Service {

    private final ProjectsV2PermissionsStorageService projectsV2PermissionsStorageService;
    private final Map<ResourceType, RolePermissionMapper> rolePermissionMappers;

    public ProjectsPermissionsV2Service(
            ProjectsV2PermissionsStorageService projectsV2PermissionsStorageService, List<RolePermissionMapper> rolePermissionMappers) {
        this.projectsV2PermissionsStorageService = projectsV2PermissionsStorageService;
        // Collectors.toMap throws IllegalStateException when two mappers report the same resource
        // type, so each resource type may have at most one mapper bean.
        this.rolePermissionMappers = rolePermissionMappers.stream()
                .collect(Collectors.toMap(RolePermissionMapper::getResourceType, Function.identity()));
    }

    public List<Permission> getPermissionsForGroups(Collection<String> groups) {
        log.debug("Retrieving permissions for groups: {}", groups);
        // The storage call takes a List, so the collection is copied in its own iteration order.
        List<RolePermissionDataV2> rolePermissionDataList = projectsV2PermissionsStorageService.createRolePermissionData(groups.stream().toList());
        log.debug("rolePermissionDataList: {}", rolePermissionDataList);
        // distinct relies on Permission equality, so role entries that convert to equal
        // permissions are returned once.
        return rolePermissionDataList.stream()
                .map(this::convertRoleDataToPermission)
                .distinct()
                .toList();
    }

    public List<Permission> getPermissionsForUsers(Collection<String> usernames) {
        log.debug("Retrieving permissions for users: {}", usernames);
        List<RolePermissionDataV2> rolePermissionDataList = projectsV2PermissionsStorageService.createRolePermissionDataUsers(usernames.stream().toList());
        log.debug("rolePermissionDataList is: {}", rolePermissionDataList);
        // This path has no distinct step, so equal permissions from separate role entries are all
        // returned.
        return rolePermissionDataList.stream()
                .map(this::convertRoleDataToPermission)
                .toList();
    }

    /**
     * The spec is built from the finished Resource, so the resource must be converted first.
     */
    private Permission convertRoleDataToPermission(RolePermissionDataV2 roleData) {
        Resource resource = convertToResource(roleData);
        PermissionSpec permissionSpec = createPermissionSpec(roleData, resource);
        return createPermission(permissionSpec);
    }

    private Resource convertToResource(RolePermissionDataV2 roleData) {
        log.debug("Converting roleData to resource: {}", roleData);
        Map<String, TargetPatterns> targets = createTargetPatterns(roleData);
        // With no mapper registered for the entry's resource type, get returns null and the next
        // line throws NullPointerException.
        RolePermissionMapper mapper = rolePermissionMappers.get(roleData.getResourceType());
        Set<Action> actions = mapper.fromRoleMask(roleData.getBitSetActions());

        // Users and groups receive the very same Set instance, so the decoded actions are
        // identical for every listed entity.
        Map<String, Set<Action>> userPermissions = createEntityPermissions(roleData.getUsers(), actions);
        Map<String, Set<Action>> groupPermissions = createEntityPermissions(roleData.getGroups(), actions);

        return buildResource(roleData, targets, userPermissions, groupPermissions);
    }

    private Map<String, TargetPatterns> createTargetPatterns(RolePermissionDataV2 roleData) {
        log.debug("Creating target patterns for resource type: {}", roleData.getResourceType());
        Map<String, TargetPatterns> targets = new HashMap<>();
        // Keys are resource names, so a repeated name simply overwrites an identical entry.
        roleData.getResources().forEach(resourceName -> addTargetPattern(targets, resourceName));
        return targets;
    }

    private void addTargetPattern(Map<String, TargetPatterns> targets, String resourceName) {
        // Every target gets the same fixed patterns; the include pattern "**" is the glob wildcard
        // for any path.
        targets.put(resourceName, TargetPatterns.builder()
                .includePatterns(Set.of("**"))
                .excludePatterns(Set.of(""))
                .build());
    }

    private Map<String, Set<Action>> createEntityPermissions(Set<String> entities, Set<Action> actions) {
        Map<String, Set<Action>> permissions = new HashMap<>();
        for (String entity : entities) {
            // Each entity maps to the shared set rather than a copy; an empty entity set yields an
            // empty map.
            permissions.put(entity, actions);
        }
        return permissions;
    }

    private Resource buildResource(RolePermissionDataV2 roleData, Map<String, TargetPatterns> targets,
                                   Map<String, Set<Action>> userPermissions, Map<String, Set<Action>> groupPermissions) {
        log.trace("Building final resource object with roleData: {}", roleData);
        // The resource type is stored as its string key, and the same key is used as the map key
        // in the permission spec.
        return Resource.builder()
                .resourceType(roleData.getResourceType().getKey())
                .targets(targets)
                .actions(Actions.builder()
                        .users(userPermissions)
                        .groups(groupPermissions)
                        .build())
                .build();
    }

    private PermissionSpec createPermissionSpec(RolePermissionDataV2 roleData, Resource resource) {
        String resourceTypeKey = roleData.getResourceType().getKey();
        String projectKey = roleData.getProjectKey();
        // For project key "alpha" and type key "repo" this gives the name "permission-alpha-repo"
        // and realm "alpha". Map.of is immutable and throws NullPointerException on a null key or
        // value.
        return PermissionSpec.builder()
                .name("permission-" + projectKey + "-" + resourceTypeKey)
                .resources(Map.of(resourceTypeKey, resource))
                .realm(projectKey)
                .description("Permission for " + resourceTypeKey + " in project " + projectKey)
                .build();
    }

    private Permission createPermission(PermissionSpec permissionSpec) {
        // The spec's fields are copied one to one, and the implicit flag is set to true for every
        // permission built here.
        return Permission.builder()
                .name(permissionSpec.getName())
                .resources(permissionSpec.getResources())
                .description(permissionSpec.getDescription())
                .realm(permissionSpec.getRealm())
                .implicit(true)
                .build();
    }
}
