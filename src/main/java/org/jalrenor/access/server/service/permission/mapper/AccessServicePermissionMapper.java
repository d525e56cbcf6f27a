/*
 * Turns a permission whose resource type is "service" into scope names: each action name is looked
 * up as an AccessPermissionAction, names with no match are dropped, and the scope action names of
 * the matches form the result set.
 */
package org.jalrenor.access.server.service.permission.mapper;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.service.permission.AccessPermissionAction;
import org.jalrenor.access.server.service.security.PrincipalPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AccessServicePermissionMapper implements PermissionMapper {

    private static final Logger log = LoggerFactory.getLogger(AccessServicePermissionMapper.class);

    @Override
    public boolean canHandle(@Nonnull PrincipalPermission permission) {
        // Calling equals on the literal gives false, not an exception, when the resource type is
        // null.
        return "service".equals(permission.getResourceType());
    }

    @Override
    @Nonnull
    public Set<String> toScopes(PrincipalPermission permission) {
        if (!canHandle(permission)) {
            log.warn("This mapper cannot handle the given permission '{}', resource type: {}",
                    permission.getName(), permission.getResourceType());
            // A permission of another resource type gets no scopes instead of an error.
            return Collections.emptySet();
        }

        // Repeated actions, or actions that share a scope, end up as a single entry in the set.
        return permission.getActions().stream()
                .map(AccessPermissionAction::fromPermissionActionName)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(AccessPermissionAction::getScopeActionName)
                .collect(Collectors.toSet());
    }
}
