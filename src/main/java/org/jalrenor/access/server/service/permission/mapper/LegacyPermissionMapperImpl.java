package org.jalrenor.access.server.service.permission.mapper;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.service.permission.AccessPermissionAction;
import org.jalrenor.access.server.service.security.PrincipalPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LegacyPermissionMapperImpl implements LegacyPermissionMapper {

    private static final Logger log = LoggerFactory.getLogger(LegacyPermissionMapperImpl.class);

    /**
     * This class resolves all service permissions.
     *
     * @param permission legacy permission to convert
     * @return true if it resolves service permissions
     */
    @Override
    public boolean canHandle(@Nonnull PrincipalPermission permission) {
        return ResourceType.SERVICE.equals(permission.getResourceType());
    }

    /**
     * Convert a legacy permission to a set of scopes, translating each known permission action
     * to its scope action name. Unknown actions are skipped.
     *
     * @param permission legacy permission to convert
     * @return set of converted scopes
     */
    @Nonnull
    @Override
    public Set<String> toScopes(PrincipalPermission permission) {
        if (!canHandle(permission)) {
            log.warn("This mapper cannot handle the given permission '{}', resource type: {}",
                    permission.getName(), permission.getResourceType());
            return Collections.emptySet();
        }
        return permission.getActions()
                .stream()
                .map(AccessPermissionAction::fromPermissionActionName)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(AccessPermissionAction::getScopeActionName)
                .collect(Collectors.toSet());
    }
}
