package org.jalrenor.access.model;

/**
 * Whom a permission action is granted to.
 */
public enum PermissionPrincipalType {
    USER,
    GROUP
}
