/*
 * Splits a scope at its last colon into resource and permission, so the resource may contain
 * colons. For example, "jfrt@*:admin" gives "jfrt@*" and "admin". Null, no colon, a colon at
 * either end, or a blank side throws IllegalArgumentException.
 */
package org.jalrenor.access.common;

import jakarta.annotation.Nonnull;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * A resource scope, "resource:permission", e.g. "jfrt@*:admin".
 */
@Value
public class Scope {
    String resource;
    String permission;

    /**
     * @throws IllegalArgumentException if the scope has no resource or no permission
     */
    @Nonnull
    public static Scope parse(String scope) {
        int delimiter = scope == null ? -1 : scope.lastIndexOf(':');
        if (delimiter <= 0 || delimiter == scope.length() - 1) {
            throw new IllegalArgumentException("Invalid scope: " + scope);
        }
        String resource = scope.substring(0, delimiter);
        String permission = scope.substring(delimiter + 1);
        if (StringUtils.isBlank(resource) || StringUtils.isBlank(permission)) {
            throw new IllegalArgumentException("Invalid scope: " + scope);
        }
        return new Scope(resource, permission);
    }
}
