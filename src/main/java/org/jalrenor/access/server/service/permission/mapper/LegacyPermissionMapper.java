package org.jalrenor.access.server.service.permission.mapper;

import jakarta.annotation.Nonnull;

import java.util.Set;

import org.jalrenor.access.server.service.security.PrincipalPermission;

public interface LegacyPermissionMapper {

    /**
     * Determine if this mapper is responsible for the conversion logic.
     *
     * @param permission legacy permission to convert
     * @return true if this mapper can be used to convert the permission
     */
    boolean canHandle(@Nonnull PrincipalPermission permission);

    /**
     * Convert a legacy permission to a set of scopes.
     *
     * @param permission legacy permission to convert
     * @return set of converted scopes
     */
    @Nonnull
    Set<String> toScopes(PrincipalPermission permission);
}
