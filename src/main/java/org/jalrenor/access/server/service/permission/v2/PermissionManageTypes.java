package org.jalrenor.access.server.service.permission.v2;

import java.util.Arrays;

/**
 * What a permission manager (a holder of the MANAGE action) may change in the actions of a
 * permission.
 */
public enum PermissionManageTypes {
    /**
     * Any action, including who holds MANAGE.
     */
    MANAGE_ANY_ACTION_INCLUDING_MANAGE("manage_any_action_including_manage"),
    /**
     * Any action, but not who holds MANAGE.
     */
    MANAGE_ANY_ACTION_EXCLUDING_MANAGE("manage_any_action_excluding_manage"),
    /**
     * Only actions the manager holds, and not who holds MANAGE. The default.
     */
    USERS_ACTIONS_EXCLUDING_MANAGE("users_actions_excluding_manage");

    private final String permission;

    PermissionManageTypes(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    /**
     * Case-insensitive lookup by permission string or constant name; null or an unknown value
     * gives the default, USERS_ACTIONS_EXCLUDING_MANAGE.
     */
    public static PermissionManageTypes fromString(String value) {
        return Arrays.stream(values())
                .filter(type -> type.permission.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value))
                .findFirst()
                .orElse(USERS_ACTIONS_EXCLUDING_MANAGE);
    }
}
