/*
 * Holds generated project permissions in memory, one ProjectPermissionsCache per project key
 * inside a concurrent map, and answers lookups across every project. Writes and deletes address a
 * single project's cache by key. Each find streams over all caches and drops any permission whose
 * resource type the RolesActionsFilter says should be filtered. Deletes by role, roles, members or
 * resource type keep the project's cache in the map; only deleting by project removes the entry.
 */
package org.jalrenor.access.server.service.projects.permissions;

import com.google.common.collect.Maps;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.filter.roles.RolesActionsFilter;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.stereotype.Service;

/**
 * It's repository for project permissions.
 */
@Service
public class ProjectPermissionRepository {
    /**
     * Keyed by project key; a concurrent map so compute in save is atomic per key while the finds
     * stream over its values.
     */
    private final Map<String, ProjectPermissionsCache> projectPermissions;
    /**
     * Built here from the two constructor dependencies rather than injected, and consulted by
     * every find method.
     */
    private final RolesActionsFilter rolesActionsFilter;

    public ProjectPermissionRepository(
            AccessClientVersionProvider accessClientVersionProvider,
            InternalConfigurationServicePool internalConfigurationServicePool
    ) {
        this.projectPermissions = Maps.newConcurrentMap();
        this.rolesActionsFilter = new RolesActionsFilter(
                accessClientVersionProvider,
                internalConfigurationServicePool
        );
    }

    /**
     * compute creates the project's cache on the first save and reuses it afterwards, atomically
     * for that key, so two concurrent first saves for one project cannot each install their own
     * cache and lose the other's permissions.
     */
    public void save(String projectKey, Collection<Permission> permissions) {
        projectPermissions.compute(projectKey, (s, projectPermissionsCache) -> {
            ProjectPermissionsCache currentCache = projectPermissionsCache == null ?
                    new ProjectPermissionsCache() : projectPermissionsCache;
            currentCache.save(permissions);
            return currentCache;
        });
    }

    /**
     * Null entries from a cache are skipped before the filter reads their resource type;
     * collecting into a set merges equal permissions found in several projects.
     */
    public Set<Permission> findAllPermissionsByResourceType(ResourceType resourceType) {
        return projectPermissions.values().stream()
                .flatMap(projectPermissionsCache -> projectPermissionsCache.findAll(resourceType).stream())
                .filter(Objects::nonNull)
                .filter(permission ->
                        !rolesActionsFilter.shouldFilterApplicationByResourceType(permission.getResourceType()))
                .collect(Collectors.toSet());
    }

    /**
     * Returns any match, not a particular one: if two projects hold a permission with this name,
     * which one comes back depends on stream order over the map. Null results from findByName are
     * dropped.
     */
    public Optional<Permission> findPermissionByName(String name) {
        return projectPermissions.values().stream()
                .map(cache -> cache.findByName(name))
                .filter(Objects::nonNull)
                .filter(permission ->
                        !rolesActionsFilter.shouldFilterApplicationByResourceType(permission.getResourceType()))
                .findAny();
    }

    public Set<Permission> findPermissionsByUserNames(Collection<String> userNames) {
        return findPermissionsByMembers(userNames, false);
    }

    public Set<Permission> findPermissionsByGroupNames(Collection<String> groupNames) {
        return findPermissionsByMembers(groupNames, true);
    }

    /**
     * Shared by the user and group lookups; isGroup tells each cache which kind of principal the
     * names are, and the results of all projects merge into one set.
     */
    @Nonnull
    private Set<Permission> findPermissionsByMembers(Collection<String> members, boolean isGroup) {
        return projectPermissions.values().stream()
                .map((projectPermissionsCache) -> projectPermissionsCache.findAll(members, isGroup))
                .flatMap(Collection::stream)
                .filter(permission ->
                        !rolesActionsFilter.shouldFilterApplicationByResourceType(permission.getResourceType()))
                .collect(Collectors.toSet());
    }

    /**
     * Works only within the named project; an unknown key gives an empty list and does not create
     * a cache. The other per-project deletes follow the same rule.
     */
    public List<Permission> deletePermissionsByRole(String projectKey, String role) {
        ProjectPermissionsCache projectPermissionsCache = projectPermissions.get(projectKey);
        if (projectPermissionsCache == null) {
            return Collections.emptyList();
        }
        return  projectPermissionsCache.removePermissions(role);
    }

    public List<Permission> deletePermissionsByRoles(String projectKey, Collection<String> roles) {
        ProjectPermissionsCache projectPermissionsCache = projectPermissions.get(projectKey);
        if (projectPermissionsCache == null) {
            return Collections.emptyList();
        }
        return projectPermissionsCache.removePermissions(roles);
    }

    public List<Permission> deletePermissionsByMembers(String projectKey, Collection<String> members, boolean isGroup) {
        ProjectPermissionsCache projectPermissionsCache = projectPermissions.get(projectKey);
        if (projectPermissionsCache == null) {
            return Collections.emptyList();
        }
        return projectPermissionsCache.removePermissions(members, isGroup);
    }

    public List<Permission> deletePermissionsByResourceType(String projectKey, ResourceType resourceType, boolean isShared) {
        ProjectPermissionsCache projectPermissionsCache = projectPermissions.get(projectKey);
        if (projectPermissionsCache == null) {
            return Collections.emptyList();
        }
        return projectPermissionsCache.removePermissions(resourceType, isShared);
    }

    /**
     * Removes the map entry first, so finds stop seeing the project, then asks the detached cache
     * for everything it held; an unknown key yields an empty list.
     */
    public List<Permission> deletePermissionsByProject(String projectKey) {
        return Optional.ofNullable(projectPermissions.remove(projectKey))
                .map(ProjectPermissionsCache::removeAll)
                .orElseGet(Collections::emptyList);
    }

    /**
     * No empty-input shortcut here; the service checks for an empty names collection before
     * calling.
     */
    public Set<Permission> findPermissionByNames(Collection<String> names) {
        return projectPermissions.values().stream()
                .map(projectPermissionsCache -> projectPermissionsCache.findByNames(names))
                .flatMap(Collection::stream)
                .filter(permission ->
                        !rolesActionsFilter.shouldFilterApplicationByResourceType(permission.getResourceType()))
                .collect(Collectors.toSet());
    }
}
