package org.jalrenor.access.server.service.security;

import jakarta.annotation.Nonnull;

import java.util.Collection;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.Permission;

/**
 * The legacy permissions of one service, indexed by user and group.
 */
public interface Permissions {

    @Nonnull
    Collection<PrincipalPermission> getAllUserPermissions(@Nonnull String username);

    @Nonnull
    Collection<PrincipalPermission> getUserPermissionsByResourceType(@Nonnull String username, @Nonnull ResourceType resourceType);

    @Nonnull
    Collection<PrincipalPermission> getAllGroupPermissions(@Nonnull String groupName);

    @Nonnull
    Collection<PrincipalPermission> getGroupPermissionsByResourceType(@Nonnull String groupName, @Nonnull ResourceType resourceType);

    @Nonnull
    Collection<Permission> getAllPermissions();
}
