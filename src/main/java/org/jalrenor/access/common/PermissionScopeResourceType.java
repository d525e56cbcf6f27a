package org.jalrenor.access.common;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * The resource type part of a permission scope, e.g. "system" in "system:tokens/me:d".
 */
public enum PermissionScopeResourceType {
    SYSTEM,
    INTERNAL,
    PROJECT;

    public String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }

    static Optional<PermissionScopeResourceType> fromKey(String key) {
        return Arrays.stream(values()).filter(type -> type.getKey().equalsIgnoreCase(key)).findFirst();
    }
}
