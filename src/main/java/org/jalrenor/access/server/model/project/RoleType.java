package org.jalrenor.access.server.model.project;

/**
 * ADMIN is the project admin role, PREDEFINED the canned roles, CUSTOM a project's own role and
 * CUSTOM_GLOBAL a global role defined by an administrator.
 */
public enum RoleType {
    ADMIN,
    PREDEFINED,
    CUSTOM,
    CUSTOM_GLOBAL
}
