package org.jalrenor.access.server.service.db;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.access.server.db.entity.DbPermissionTarget;
import org.jalrenor.access.server.db.entity.DbPermissionV2;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.springframework.transaction.annotation.Transactional;

/**
 * Storage for V2 permissions. The legacy model is written fully qualified because both classes are
 * named Permission.
 */
public interface PermissionStorageService {

    @Nonnull
    List<Permission> createPermissions(List<Permission> permissions);

    /**
     * Returns Optional, so callers must handle an empty result rather than null.
     */
    Optional<Permission> createPermissionWithSingleResource(String legacyPermissionName, Permission permission);

    /**
     * The overload without isLegacyRequest treats the permissions as not coming from a legacy request.
     */
    @Nonnull
    List<Permission> createPermissions(List<Permission> permissions, boolean isLegacyRequest);

    /**
     * @return found Permissions
     */
    @Nonnull
    Collection<Permission> findAllPermissions();

    /**
     * @param name Permission name to filter.
     * @return found Permission, else empty if not found
     */
    @Nonnull
    Optional<Permission> findPermissionByName(@Nonnull String name);

    /**
     * This is only meant to be used for the "export" method and should not be used for other methods.
     *
     * @return All existing legacy permissions.
     */
    @Nonnull
    List<org.jalrenor.access.server.model.Permission> findAllLegacyPermissions();

    /**
     * getting the perm_id from the perm_name
     *
     * @param permName Permission name to filter.
     * @return Permission id found, otherwise empty optional
     */
    @Nonnull
    Optional<Long> findPermIdByPermName(String permName);

    /**
     * @param permNames Permissions names to filter by.
     * @return List of Permission my match the given permission names.
     */
    List<Permission> findPermissionsByNames(Set<String> permNames);

    /**
     * Empty when the permission has no resource of that type.
     */
    @Nonnull
    Optional<Resource> findResourceByPermissionNameAndResourceType(
        @Nonnull String permName, @Nonnull String resourceType);

    /**
     * Returns legacy-model permissions matching one display name across several resource types.
     */
    List<org.jalrenor.access.server.model.Permission> findLegacyPermissionsByDisplayNameAndResourceTypes(
        String displayName, Collection<ResourceType> resourceTypes);

    /**
     * A legacy name is looked up per resource type, so the same name may resolve differently under
     * another type.
     */
    Optional<org.jalrenor.access.server.model.Permission> findLegacyPermissionByNameAndResourceType(
        String legacyName, ResourceType resourceType);

    /**
     * @param name Permission name to delete.
     * @return true if deleted, false if not deleted
     */
    @Transactional
    boolean deletePermissionByName(@Nonnull String name);

    /**
     * Removes a single resource type from a permission in one transaction; the permission itself
     * is not removed.
     */
    @Transactional
    boolean deleteResourceType(String permName, String resourceType);

    @Transactional
    void deleteAllPermissions();

    /**
     * @return names with limit and cursor
     */
    List<String> findAllNames(int limit, String cursor);

    /**
     * Changed, added and removed targets of one resource are written in one transaction, so they
     * change together or not at all. A non-null modifiedTime also stamps the permission's
     * modified time and author (loggedInName); null leaves them as they are.
     */
    @Transactional
    void updatePermissionTargetsByResource(String permissionName, String resourceType, String loggedInName,
                                           Map<String, TargetPatterns> targetsToUpdate,
                                           Map<String, TargetPatterns> targetsToAdd,
                                           Map<String, TargetPatterns> targetsToRemove,
                                           boolean isLegacyRequest, Long modifiedTime);

    /**
     * All three mapper arguments are required; none may be null.
     */
    void createLegacyPermissionNameInMapper(@Nonnull String v1Identifier,
                                            @Nonnull String v2Name, @Nonnull String resourceTypeV2);

    void deletePermissionLegacyNameFromMapper(@Nonnull String v1Identifier);

    /**
     * Returns the permissions that were removed. Unlike deletePermissionByName, this is not marked
     * transactional.
     */
    List<Permission> deletePermissionsByNames(Set<String> permNames);

    /**
     * Keys and values are both plain strings: legacy name and resource type for one V2 name.
     */
    Map<String, String> findOriginalLegacyNamesAndResourceTypesByV2Name(String v2Name);

    /**
     * Adding the resource and writing its legacy name mapping share one transaction, so a failure
     * leaves neither behind. modifiedTime is a boxed Long and may be absent.
     */
    @Transactional
    void addResourceAndMapToLegacyPermission(
        @Nonnull String v2Name, @Nonnull String legacyName,
        Resource resource, String loggedInName, boolean sourcedByFederation,
        Long modifiedTime
    );

    /**
     * modifiedTime is a boxed Long and may be null, in which case the current time is used.
     */
    @Transactional
    void addResourcesToPermission(
        @Nonnull String permName, Collection<Resource> resources, String loggedInName,
        boolean sourcedByFederation, boolean isLegacyRequest, Long modifiedTime
    );

    /**
     * This is only used for converting V2 permissions to legacy and should not be used for other methods.
     *
     * @param v1LegacyNames legacy permission names
     * @return List of existing legacy permissions.
     */
    @Nonnull
    List<org.jalrenor.access.server.model.Permission> findLegacyPermissionsByLegacyNames(@Nonnull Set<String> v1LegacyNames);

    /**
     * This is only used for converting V2 permissions to legacy and should not be used for other methods.
     *
     * @param userNames User names to filter by.
     * @return List of Permission my match the given user names.
     */
    @Nonnull
    List<org.jalrenor.access.server.model.Permission> findLegacyPermissionsByUserNames(@Nonnull Set<String> userNames);

    /**
     * This is only used for converting V2 permissions to legacy and should not be used for other methods.
     *
     * @param groupNames Group name to filter by.
     * @return Permission my match the given group name.
     */
    @Nonnull
    List<org.jalrenor.access.server.model.Permission> findLegacyPermissionsByGroupNames(@Nonnull Set<String> groupNames);

    /**
     * this searches by name
     *
     * @return List of Permission my match the given pattern.
     */
    List<Permission> findPermissionsByNamePattern(
        String pattern, boolean descendingOrder, String cursor, int limit);

    /**
     * this searches by name
     *
     * @return List of Permission my match the given pattern.
     */
    List<Permission> findPermissionsByNamePattern(
        String pattern, boolean descendingOrder, String cursor, int limit, Set<Long> permIds);

    /**
     * @param userName the user to get permissions for
     * @return permissions with only 'manage' resources
     */
    @Nonnull
    List<Permission> getUserManagePermissions(@Nonnull String userName);

    /**
     * Unlike getUserManagePermissions, this takes a name pattern, an order, a cursor and a result
     * limit.
     */
    List<Permission> findUserManagePermissions(
        String username, String pattern, boolean descendingOrder, String cursor, int limit);

    @Nonnull
    List<org.jalrenor.access.server.model.Permission> getUserManageLegacyPermissions(@Nonnull String userName);

    @Nonnull
    List<org.jalrenor.access.server.model.Permission> getGroupsManagePermissions(@Nonnull Collection<String> groupNames);

    /**
     * Returns legacy-model permissions for a resource type passed as a string, not a ResourceType.
     */
    List<org.jalrenor.access.server.model.Permission> getAllLegacyPermissionByResourceType(@Nonnull String resourceType);

    List<Permission> findPermissionsByUsernames(@Nonnull Set<String> names);

    List<Permission> findPermissionsByGroupNames(@Nonnull Set<String> names);

    long getLastUpdated();

    void invalidateCache();

    /**
     * All update, add and delete action maps for one resource are applied in one transaction.
     * modified is always present, while dbModifiedForOptimisticLock is a boxed Long and may be null.
     */
    @Transactional
    void updatePermissionActions(
        String permissionName, String resourceType, String loggedInName,
        Map<String, Set<Action>> userActionsToUpdate, Map<String, Set<Action>> userActionsToAdd,
        Map<String, Set<Action>> userActionsToDelete, Map<String, Set<Action>> groupActionsToUpdate,
        Map<String, Set<Action>> groupActionsToAdd, Map<String, Set<Action>> groupActionsToDelete,
        long modified, Long dbModifiedForOptimisticLock
    );

    /**
     * modified is a primitive here as well, while dbModifiedForOptimisticLock in the second overload
     * may be null.
     */
    void updatePermissionFields(Permission permission, long modified);
    void updatePermissionFields(Permission permission, long modified, Long dbModifiedForOptimisticLock);
    void updatePermissionFields(Permission permission);

    Optional<Permission> findByLegacyName(String legacyName);

    /**
     * Unlike the legacy service, this returns only the actions found, not a map of every checked
     * action, and it is not marked transactional.
     */
    Set<Action> hasPermissionActionByGroupNamesOrUser(
        Collection<String> groupNames, String userName, Collection<Action> actionsToCheck);

    boolean isLegacyNameAlreadyExist(@Nonnull String legacyName);

    /**
     * Empty when the V2 permission has no original legacy name for that resource type.
     */
    @Nonnull
    Optional<String> getOriginalLegacyName(
        @Nonnull String v2PermName, @Nonnull String resourceType);

    /**
     * True if any legacy name generated for this permission is already taken.
     */
    boolean isPermissionGeneratedLegacyNamesAlreadyExist(Permission permissionDto);

    /**
     * @param v2PermName   V2 Name of the Permission.
     * @param resourceType legacy resource types
     * @return Map, permission's resource type as key and legacy name as value
     */
    @Nonnull
    Map<ResourceType, String> getOrGenerateLegacyNamesByV2NameAndLegacyResourceTypes(
        @Nonnull String v2PermName, @Nonnull List<ResourceType> resourceType);

    /**
     * Builds the model from rows already loaded. User and group ids in the rows are resolved
     * through the two id-to-name maps.
     */
    Permission dbPermissionToPermission(
        DbPermissionV2 dbPermission, List<DbPermissionAction> dbActions,
        List<DbPermissionTarget> dbTargets, Map<Long, String> userIdToName,
        Map<Long, String> groupIdToName);

    /**
     * The permission of that name only if it is of type INTERNAL (such as "internal:webhook").
     */
    @Nonnull
    Optional<Permission> findInternalPermissionByName(@Nonnull String name);

    /**
     * Grants the user the given actions on one resource type of an INTERNAL permission, replacing
     * any actions the user had there. Throws PermissionNotFoundException if there is no such
     * internal permission and UserNotFoundException for an unknown user.
     */
    @Transactional
    void addPermissionActionForInternalPermissionForUser(String username, String permissionName, String resourceType,
                                                         Set<Action> actions);

    /**
     * As the user variant, for a group.
     */
    @Transactional
    void addPermissionActionForInternalPermissionForGroup(String groupName, String permissionName, String resourceType,
                                                          Set<Action> actions);

    /**
     * Removes the user's actions on one resource type of an INTERNAL permission. An unknown user
     * leaves the permission unchanged.
     */
    @Transactional
    void deletePermissionActionForInternalPermissionForUser(String username, String permissionName, String resourceType);

    @Transactional
    void deletePermissionActionForInternalPermissionForGroup(String groupName, String permissionName, String resourceType);

    /**
     * Permissions having a target of exactly this name under this resource type.
     */
    List<Permission> findPermissionsByResourceTypeResourceName(String resourceType, String resourceName);

    /**
     * Removes the target of this name under this resource type from every permission.
     */
    @Transactional
    void deleteResource(String resourceType, String resourceName);

    /**
     * For each known group name, the names of its member users. Unknown groups are left out.
     */
    Map<String, Set<String>> findAssociatedUsernames(Set<String> groupNames);

    /**
     * Permissions whose resource of this type covers the target (repository, build...) and the
     * sub resource (path) inside it. Each returned permission holds only that resource, with only
     * the targets that matched.
     */
    List<Permission> getEffectivePermissions(String target, String subResource, String resourceType, boolean isLocalRepo);

    /**
     * Name-pattern page of the permissions where the user, one of the user's groups or one of the
     * additional groups holds the action.
     */
    List<Permission> findUserPermissionsForAction(String username, Set<String> additionalGroups, Action action,
                                                  String pattern, boolean descendingOrder, String cursor, int limit);

    /**
     * Legacy permissions naming one of the users or groups. INTERNAL permissions only with
     * includeInternal.
     */
    Collection<org.jalrenor.access.server.model.Permission> findLegacyPermissionsByUserOrGroupNames(
            Set<String> userNames, Set<String> groupNames, boolean includeInternal);

    /**
     * Legacy permissions in which the user, one of the user's groups or one of the given groups
     * holds the legacy action.
     */
    List<org.jalrenor.access.server.model.Permission> getUserLegacyPermissionsForAction(
            String username, Set<String> groupNames, org.jalrenor.access.common.Action action);

    /**
     * Legacy permissions in which one of the given groups holds the legacy action.
     */
    List<org.jalrenor.access.server.model.Permission> getGroupsLegacyPermissionsForAction(
            Set<String> groupNames, org.jalrenor.access.common.Action action);

    void exportAllLegacyPermissions(File file);
}
