package org.jalrenor.access.server.service.permission.mapper;

import java.util.Set;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.service.security.PrincipalPermission;

/**
 * Permission mapper interface, maps permissions to scopes.
 */
public interface PermissionMapper {

    /**
     * @return True if this mapper can handle the given permission, false otherwise.
     */
    boolean canHandle(@Nonnull PrincipalPermission permission);

    /**
     * @return A set of scopes, if the given permission can be mapped to scopes, empty set otherwise.
     */
    @Nonnull
    Set<String> toScopes(PrincipalPermission permission);
}
