package org.jalrenor.access.server.db.service;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.service.security.Permissions;
import org.springframework.transaction.annotation.Transactional;

public interface PermissionStorageService {

    /**
     * Returns the permissions of one service asynchronously. This pairs with invalidateCache for
     * the same service id.
     */
    @Nonnull
    CompletableFuture<Permissions> getCachedPermissions(ServiceId serviceId);

    void invalidateCache(ServiceId serviceId);

    @Nonnull
    Collection<Permission> findAllPermissions();

    @Nonnull
    Collection<Permission> findAllPermissionsByServiceId(@Nonnull ServiceId serviceId);

    Collection<Permission> findAllPermissionsByServiceIdAndResourceType(ServiceId serviceId, String resourceType);

    /**
     * Find the permission by name.
     *
     * @param name Permission name.
     * @return a permission for the provided name or empty.
     */
    @Nonnull
    Optional<Permission> findPermissionByName(@Nonnull String name);

    /**
     * Delete the permission by name.
     *
     * @param name Permission name.
     */
    @Transactional
    boolean deletePermissionByName(@Nonnull String name);

    /**
     * Find permissions by names.
     *
     * @param names List of permission names.
     * @return List of found permissions, empty if none
     */
    @Nonnull
    List<Permission> findPermissionsByNames(@Nonnull Collection<String> names);

    /**
     * Create the provided permission.
     *
     * @param permission Permission name and permissions to create.
     * @return The created permission.
     * @throws AccessStorageException in case of a permission with the same name already exists
     *                                or persistent storage exception
     */
    @Nonnull
    @Transactional
    Permission createPermission(@Nonnull Permission permission);

    /**
     * Update the provided permission
     * @param permission to update (permission name and permissions to update).
     * @return The updated permission.
     * @throws AccessStorageException if the provided permission cannot be found or in case of any storage error.
     */
    @Nonnull
    @Transactional
    Permission updatePermission(@Nonnull Permission permission);

    /**
     * Removes every permission action held by the named user. The boolean reports the outcome of
     * the removal.
     */
    @Transactional
    boolean deleteAllUserActions(@Nonnull String username);

    /**
     * Same as deleteAllUserActions, but for the actions held by the named group.
     */
    @Transactional
    boolean deleteAllGroupActions(@Nonnull String groupName);

    /**
     * Deletes all the permissions from the storage.
     *
     * @return The count number of permissions deleted.
     */
    @Transactional
    long deleteAllPermissions();
}
