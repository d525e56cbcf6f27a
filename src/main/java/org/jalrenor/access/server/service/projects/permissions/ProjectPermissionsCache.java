/*
 * Holds project Permission objects in a concurrent map keyed by permission name. It also keeps
 * five synchronized multimaps that index those names by user principal, by group principal, by
 * resource type (split into shared and non-shared by whether the name contains ":shared") and by
 * role name. Saving puts the object into the map first and then adds its index entries. Every
 * removal path looks names up in an index, takes the objects out of the map and then deletes their
 * index entries. Index views are copied before streaming wherever the same pass later edits that
 * index, and the finders resolve indexed names back to objects through the map.
 */
package org.jalrenor.access.server.service.projects.permissions;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import io.vavr.collection.Stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.model.Permission;

/**
 * Caching class for project permissions, indexed by member, resource type and role.
 */
@Slf4j
public class ProjectPermissionsCache {

    /**
     * Logged at debug level when no role name can be extracted; the permission is still indexed by
     * member and resource type, just not by role.
     */
    private static final String COULD_NOT_EXTRACT_ROLE_LOG_MESSAGE = "Could not extract role name from permission `{}`";

    /**
     * Maps a principal name to permission names, filled from actions whose principal type is USER.
     * HashMultimap stores a given (principal, name) pair once, so repeated actions for the same
     * user add nothing.
     */
    private final Multimap<String, String> userPermissions = Multimaps.synchronizedMultimap(HashMultimap.create());
    /**
     * Maps a principal name to permission names for every action whose principal type is not USER.
     */
    private final Multimap<String, String> groupPermissions = Multimaps.synchronizedMultimap(HashMultimap.create());
    /**
     * Maps a resource type to the names of permissions whose name does not contain ":shared".
     */
    private final Multimap<ResourceType, String> resourcePermissions = Multimaps.synchronizedMultimap(HashMultimap.create());
    /**
     * Maps a resource type to the names of permissions whose name contains ":shared"; save puts
     * each name in only one of these two resource indexes.
     */
    private final Multimap<ResourceType, String> sharedResourcePermissions = Multimaps.synchronizedMultimap(HashMultimap.create());
    /**
     * Maps a role name, as extracted by ProjectPermissionUtils, to permission names.
     */
    private final Multimap<String, String> rolePermissions = Multimaps.synchronizedMultimap(HashMultimap.create());

    /** K is permission name, V is Permission object */
    private final Map<String, Permission> projectPermissions = Maps.newConcurrentMap();

    /**
     * Save the given permissions and index them
     */
    public void save(Collection<Permission> permissions) {
        // Permissions are indexed one at a time. Re-saving a name replaces the stored object, and
        // index entries added for the earlier object are removed.
        permissions.forEach(this::savePermission);
    }


    /**
     * Find all permissions, shared or not, for a specific resource type
     */
    public List<Permission> findAll(ResourceType resourceType) {
        // get returns live views of the indexes, so copying them fixes the name lists before the
        // map lookups run. Non-shared names come first in the result, then shared ones.
        Collection<String> resPermissions = new ArrayList<>(resourcePermissions.get(resourceType));
        Collection<String> sharedResPermissions = new ArrayList<>(sharedResourcePermissions.get(resourceType));
        // Stream here is the vavr type: it concatenates the two mapped lists, and the result is
        // collected into a java.util.List.
        return Stream.concat(
                resPermissions.stream().map(projectPermissions::get).toList(),
                sharedResPermissions.stream().map(projectPermissions::get).toList())
                .collect(Collectors.toList());
    }

    /**
     * Remove permissions related to the given roles and invalidate them
     */
    public List<Permission> removePermissions(Collection<String> roles) {
        // Each role key yields the names indexed under it in rolePermissions.
        List<String> permissionNamesToRemove = getPermissionsToRemove(roles, rolePermissions);
        return removeAndInvalidatePermissions(permissionNamesToRemove);
    }

    /**
     * Remove permissions of the given users or groups and invalidate them
     */
    public List<Permission> removePermissions(Collection<String> members, boolean isGroup) {
        // isGroup picks which member index the keys are looked up in; false means user principals.
        Multimap<String, String> memberPermissions = isGroup ? groupPermissions : userPermissions;
        List<String> permissionNamesToRemove = getPermissionsToRemove(members, memberPermissions);
        return removeAndInvalidatePermissions(permissionNamesToRemove);
    }

    /**
     * Flattens the names indexed under each key, copying each view first because removal later
     * edits the same multimap. A name reached through two keys appears twice: users a and b both
     * holding p1 give [p1, p1].
     */
    private List<String> getPermissionsToRemove(Collection<String> roles, Multimap<String, String> permissions) {
        return roles.stream()
                .flatMap(key -> new ArrayList<>(permissions.get(key)).stream())
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Visible for tests. Objects are resolved before the names leave the map, so names no longer
     * stored drop out of the result instead of producing null.
     */
    @VisibleForTesting
    List<Permission> removeAndInvalidatePermissions(List<String> permissionNamesToRemove) {
        List<Permission> permissionToRemove = permissionNamesToRemove.stream()
                .map(projectPermissions::get)
                .filter(Objects::nonNull)
                .toList();
        // Names leave the map only after the objects are captured, because the objects are still
        // needed to find their index entries.
        permissionNamesToRemove.forEach(projectPermissions::remove);
        // Uses the variant that clears both resource indexes, since these names came from a member
        // or role index and their shared status is not checked here.
        permissionToRemove.forEach(this::invalidatePermission);
        return permissionToRemove;
    }


    /**
     * Remove the shared or the non-shared permissions of a resource type
     */
    public List<Permission> removePermissions(ResourceType resourceType, boolean isShared) {
        // This is a live view. It is iterated only to remove names from the map, and the index
        // itself is changed later, after that loop ends.
        Collection<String> permissionsNamesToRemove = isShared ? sharedResourcePermissions.get(resourceType) : resourcePermissions.get(resourceType);
        List<Permission> permissionToRemove =
                new ArrayList<>(permissionsNamesToRemove).stream()
                        .map(projectPermissions::get)
                        .filter(Objects::nonNull)
                        .toList();
        permissionsNamesToRemove.forEach(projectPermissions::remove);
        // Passing isShared limits the resource-index removal to the index the names came from.
        permissionToRemove.forEach(permission -> invalidatePermission(permission, isShared));
        return permissionToRemove;
    }

    /**
     * Works like the one-argument invalidatePermission, except that only the resource index picked
     * by the caller's flag is edited.
     */
    private void invalidatePermission(Permission permission, boolean isShared) {
        invalidateMemberPermission(permission);
        if(isShared) {
            sharedResourcePermissions.remove(permission.getResourceType(), permission.getName());
        } else {
            resourcePermissions.remove(permission.getResourceType(), permission.getName());
        }
        // Removing a (role, name) pair that is absent leaves the multimap unchanged.
        ProjectPermissionUtils.extractRoleName(permission).ifPresentOrElse(
                role -> rolePermissions.remove(role, permission.getName()),
                () -> log.debug(COULD_NOT_EXTRACT_ROLE_LOG_MESSAGE, permission.getName()));
    }

    /**
     * Remove the permissions of a role by role name
     */
    public List<Permission> removePermissions(String role) {
        // Map.remove returns the removed object, or null for a name no longer stored, and the
        // nulls are filtered out. The copy is needed because invalidation then removes entries
        // from rolePermissions under this same role.
        List<Permission> removedPermissions =
                new ArrayList<>(rolePermissions.get(role)).stream()
                        .map(projectPermissions::remove)
                        .filter(Objects::nonNull)
                        .toList();
        // Clears the member, resource and role entries of each removed object.
        removedPermissions.forEach(this::invalidatePermission);
        return removedPermissions;
    }

    /**
     * put returns the object previously stored under this name. Its index entries are removed
     * before the new ones are added, so a principal dropped from the new version stops pointing at
     * the name. Doing this after storing would delete the new entries as well, since the names are
     * the same.
     */
    private void savePermission(Permission permission) {
        Permission previous = projectPermissions.put(permission.getName(), permission);
        if (previous != null) {
            invalidatePermission(previous);
        }
        storeMemberPermission(permission);
        // The substring may appear anywhere in the name, and it alone decides which resource index
        // receives the name.
        if (permission.getName().contains(":shared")) {
            sharedResourcePermissions.put(permission.getResourceType(), permission.getName());
        } else {
            resourcePermissions.put(permission.getResourceType(), permission.getName());
        }
        // A permission without an extractable role is still saved; it just cannot be found or
        // removed by role.
        ProjectPermissionUtils.extractRoleName(permission).ifPresentOrElse(
                role -> rolePermissions.put(role, permission.getName()),
                () -> log.debug(COULD_NOT_EXTRACT_ROLE_LOG_MESSAGE, permission.getName()));
    }

    /**
     * Indexes the name under the principal of each action: a USER principal type goes to
     * userPermissions, and any other value, null included, goes to groupPermissions.
     */
    private void storeMemberPermission(Permission permission) {
        permission.getActions().forEach(permissionAction -> {
            Multimap<String, String> memberPermissions = PermissionPrincipalType.USER.equals(permissionAction.getPrincipalType()) ? userPermissions : groupPermissions;
            memberPermissions.put(permissionAction.getPrincipal(), permission.getName());
        });
    }

    /**
     * Removes the name from both resource indexes, because the callers of this variant do not say
     * which one holds it; removing an absent pair is a no-op.
     */
    private void invalidatePermission(Permission permission) {
        invalidateMemberPermission(permission);
        sharedResourcePermissions.remove(permission.getResourceType(), permission.getName());
        resourcePermissions.remove(permission.getResourceType(), permission.getName());
        ProjectPermissionUtils.extractRoleName(permission).ifPresentOrElse(
                role -> rolePermissions.remove(role, permission.getName()),
                () -> log.debug(COULD_NOT_EXTRACT_ROLE_LOG_MESSAGE, permission.getName()));
    }

    /**
     * Mirrors storeMemberPermission with the same USER test, so each action's entry is removed
     * from the index it was added to.
     */
    private void invalidateMemberPermission(Permission permission) {
        permission.getActions().forEach(permissionAction -> {
            Multimap<String, String> memberPermissions = PermissionPrincipalType.USER.equals(permissionAction.getPrincipalType()) ? userPermissions : groupPermissions;
            memberPermissions.remove(permissionAction.getPrincipal(), permission.getName());
        });
    }

    /**
     * Clear the permissions map and the indexes, and return the removed permissions
     */
    public List<Permission> removeAll() {
        // Copy taken before clear() so the returned list still holds the removed objects. The
        // indexes are cleared as well.
        Collection<Permission> values = new ArrayList<>(projectPermissions.values());
        // The map and all five indexes are cleared, so no index keeps names whose objects are
        // gone.
        projectPermissions.clear();
        userPermissions.clear();
        groupPermissions.clear();
        resourcePermissions.clear();
        sharedResourcePermissions.clear();
        rolePermissions.clear();
        return new ArrayList<>(values);
    }


    /**
     * Find a permission by its name
     */
    public Permission findByName(String name) {
        // Returns null when no permission is stored under the name.
        return projectPermissions.get(name);
    }

    /**
     * Find all permissions related to members
     */
    public List<Permission> findAll(Collection<String> members, boolean isGroup) {
        // Names are resolved without a null filter and without de-duplication, so a permission
        // shared by two listed members appears twice.
        Multimap<String, String> membersPermissions = isGroup ? groupPermissions : userPermissions;
        return members.stream()
                .map(member -> new ArrayList<>(membersPermissions.get(member)))
                .flatMap(Collection::stream)
                .map(projectPermissions::get)
                .toList();
    }

    /**
     * Names not in the map are dropped, and the order follows the input collection.
     */
    public List<Permission> findByNames(Collection<String> names) {
        return names.stream().map(projectPermissions::get).filter(Objects::nonNull).toList();
    }
}
