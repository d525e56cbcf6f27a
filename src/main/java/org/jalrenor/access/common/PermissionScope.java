package org.jalrenor.access.common;

import jakarta.annotation.Nonnull;

import java.util.Set;

import lombok.Value;

import org.jalrenor.access.common.v2.Action;

/**
 * A permission scope, "resourceType:target:actions", e.g. "system:tokens/me:d" (delete on system target
 * "tokens/me"). Actions are one-letter {@link Action} codes, optionally comma separated, or "*" for all.
 */
@Value
public class PermissionScope {
    PermissionScopeResourceType resourceType;
    String target;
    Set<Action> actions;

    public static PermissionScope create(@Nonnull PermissionScopeResourceType resourceType, @Nonnull String target,
            @Nonnull Action action) {
        return new PermissionScope(resourceType, target, Set.of(action));
    }

    public static PermissionScope create(@Nonnull PermissionScopeResourceType resourceType, @Nonnull String target,
            @Nonnull String subTarget, @Nonnull Action action) {
        return create(resourceType, target + "/" + subTarget, action);
    }

    /**
     * @throws IllegalArgumentException if the scope is not a permission scope
     */
    @Nonnull
    public static PermissionScope parse(String scope) {
        PermissionScopeMatcher matcher = PermissionScopeMatcher.parse(scope);
        return new PermissionScope(matcher.getResourceType(), matcher.getTargetPattern(), matcher.getActions());
    }

    @Override
    public String toString() {
        StringBuilder codes = new StringBuilder();
        actions.forEach(action -> codes.append(action.getCode()));
        return resourceType.getKey() + ":" + target + ":" + codes;
    }
}
