package org.jalrenor.access.server.service.db;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.Permission;
import org.springframework.transaction.annotation.Transactional;

/**
 * Storage for legacy-model permissions. Methods marked Transactional run each call in one
 * transaction, so an unchecked failure rolls back all of that call's changes.
 */
public interface LegacyPermissionStorageService {
    @Nonnull
    Collection<Permission> findAllPermissions();

    /**
     * @param resourceType Resource type to filter.
     * @return found Permissions
     */
    @Nonnull
    Collection<Permission> findAllPermissionsByResourceType(@Nonnull ResourceType resourceType);

    /**
     * Finds all permission information by name, resource and name type.
     *
     * @param resourceTypesAndDisplayNames this is a list pairs of {@link org.jalrenor.access.common.ResourceType} and legacy permission names.
     *                                     Each parameter is nonnull.
     * @return List of Permission, empty list if no permissions match.
     */
    @Nonnull
    List<Permission> findAllPermissionsByResourceTypesAndDisplayNames(List<Pair<ResourceType, String>> resourceTypesAndDisplayNames);

    /**
     * @param resourceType Resource type to filter.
     * @param displayName  Permission display name to filter.
     * @return found Permission, else empty if not found
     */
    @Nonnull
    Optional<Permission> findPermissionByResourceTypeAndDisplayName(@Nonnull ResourceType resourceType,
                                                                    @Nonnull String displayName);

    /**
     * @param legacyName Permission's legacy name
     * @return found Permissions
     */
    @Nonnull
    Optional<Permission> findPermissionByLegacyName(@Nonnull String legacyName);

    /**
     * @param permName Permission name to filter.
     * @return Permissions list matching the given name.
     */
    @Nonnull
    List<Permission> findPermissionsByPermName(@Nonnull String permName);

    /**
     * Returns ids only. The result is declared non-null, so an unknown name yields an empty set.
     */
    @Nonnull
    Set<Long> findPermIdsByPermName(String permName);

    /**
     * Returns a flag, not the removed permission.
     */
    @Transactional
    boolean deletePermissionByLegacyName(@Nonnull String legacyName);

    /**
     * Returns the affected permissions, but unlike the other deletes it is not marked
     * transactional here.
     */
    List<Permission> deletePermissionByNameOrLegacyDisplayName(@Nonnull String name);

    /**
     * Deletes resource type permission by name or legacy name
     * @param name name of the permission
     * @param resourceTypeName name of the resource type
     * @return list of Permission affected by the delete operation
     */
    @Transactional
    List<Permission> deletePermissionResourceTypeByNameOrLegacyDisplayName (@Nonnull String name, @Nonnull String resourceTypeName);

    /**
     * All the given legacy names are removed in one transaction.
     */
    @Transactional
    void deletePermissionsByLegacyNames(@Nonnull Collection<String> legacyNames);

    /**
     * Deletes and creates share one transaction, so an unchecked failure while creating also
     * undoes the deletes.
     */
    @Transactional
    List<Permission> deleteAndCreateLegacyPermissions(@Nonnull Collection<String> legacyNamesToDelete,
                                                      List<Permission> permissionsToCreate, boolean updateExisting);


    /**
     * @param legacyNames Permissions legacy names to select by
     * @return Permission list matched the given permissions legacy names
     */
    @Nonnull
    List<Permission> findPermissionsByLegacyNames(@Nonnull Collection<String> legacyNames);

    /**
     * The single-permission create returns the stored permission and is never null.
     */
    @Nonnull
    @Transactional
    Permission createPermission(@Nonnull Permission permission);

    /**
     * The batch counterpart takes an updateExisting flag; the single create has none.
     */
    @Nonnull
    @Transactional
    List<Permission> createPermissions(List<Permission> permissions, boolean updateExisting);

    /**
     * This overload takes explicit creator and modifier ids instead of leaving them to the
     * caller's context.
     */
    @Nonnull
    @Transactional
    Permission createPermission(@Nonnull Permission permission, long creatorId, long modifierId);

    @Nonnull
    @Transactional
    Permission updatePermission(@Nonnull Permission permission);

    /**
     * This overload carries a cleanup id alongside the update.
     */
    @Nonnull
    @Transactional
    Permission updatePermission(@Nonnull Permission permission, long updateCleanupId);

    /**
     * Deletes all permission actions and permission targets of a given user name from all permissions.
     * Note that permissions themselves are not cleared.
     *
     * @param userName User name to clear
     * @return true if User's action count is changed, else false
     */
    @Transactional
    boolean deleteAllUserActions(@Nonnull String userName);


    /**
     * Removes every legacy permission in one transaction and returns a count instead of a flag.
     */
    @Transactional
    long deleteAllPermissions();

    /**
     * @param userNames Usernames to filter by.
     * @return List of Permission my match the given user names.
     */
    @Nonnull
    List<Permission> findPermissionsByUserNames(@Nonnull List<String> userNames);

    /**
     * @param groupNames Group names to filter by.
     * @return List of Permission my match the given group names.
     */
    @Nonnull
    List<Permission> findPermissionsByGroupNames(@Nonnull List<String> groupNames);

    /**
     * Unlike most lookups here, this one has no non-null declaration on its argument or result.
     */
    List<Permission> findPermissionsByLegacyDisplayName(String legacyDisplayName);

    /**
     * Getting permissions with resources that a given user has access to per resource type.
     * The resources must have 'manage' in the users permissions.
     *
     * @param userName the user to get permissions for
     * @return permissions with only 'manage' resources, per resource type
     */
    Map<String, Set<Permission>> getUserManagePermissions(String userName);

    /**
     * The group counterpart of getUserManagePermissions returns a flat list, not a map keyed by
     * resource type.
     */
    @Nonnull
    List<Permission> getGroupsManagePermissions(@Nonnull Collection<String> groupNames);

    /**
     * Maps each action in actionsToCheck to whether the user or any of the groups holds it.
     */
    @Transactional
    Map<Action, Boolean> findHasPermissionActionByGroupNamesOrUser(
        Collection<String> groupNames, String userName, Collection<Action> actionsToCheck);

    /**
     * Deletes a ref V2 from all PERMISSION_TARGET_INCL, PERMISSION_TARGET_EXCL and repoPatterns
     * @param v2Ref ref V2, eg. <permV2Id>x<resourceId>
     */
    void deletePermissionV2Ref(String v2Ref);

    /**
     * Adds ref V2 to permission's custom data if it's not there already
     * @param customData custom data to add the ref to
     */
    String addPermissionV2RefInCustomDataIfNeeded(String customData, String v2Ref);
}
