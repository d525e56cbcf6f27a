/*
 * Pairs each permission Action with the name that action has in scopes, and finds a constant from
 * its Action. ADMIN is the only constant, so a lookup for any other Action comes back empty.
 */
package org.jalrenor.access.server.service.permission;

import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.jalrenor.access.common.Action;
import org.jalrenor.common.ArgUtils;

/**
 * List of known actions used by some permissions.
 */
public enum AccessPermissionAction {
    ADMIN(Action.ADMIN, "admin");

    private final Action permissionAction;
    /**
     * The scope-side name for this action; for ADMIN it is admin.
     */
    private final String scopeActionName;

    AccessPermissionAction(Action permissionAction, String scopeActionName) {
        this.permissionAction = ArgUtils.requireNonNull(permissionAction, "permission action name is required");
        this.scopeActionName = ArgUtils.requireNonBlank(scopeActionName, "scope action name is required");
    }

    @Nonnull
    public Action getPermissionAction() {
        return permissionAction;
    }

    @Nonnull
    public String getScopeActionName() {
        return scopeActionName;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose Action equals the
     * argument, or an empty Optional if none does. For example, Action.ADMIN gives ADMIN.
     */
    @Nonnull
    public static Optional<AccessPermissionAction> fromPermissionActionName(@Nonnull Action permissionActionName) {
        return Stream.of(AccessPermissionAction.values())
                .filter(v -> v.getPermissionAction().equals(permissionActionName))
                .findFirst();
    }
}
