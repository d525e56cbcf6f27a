package org.jalrenor.access.server.security.authentication;

/**
 * Lets callers tell built-in roles from token scopes on an AccessGrantedAuthority.
 */
public enum GrantedAuthorityType {

    /**
     * Represents an Access built-in role: ROLE_ADMIN, POLICY_VIEWER, POLICY_MANAGER, WATCH_MANAGER,
     * REPORTS_MANAGER, UPDATABLE_PROFILE.
     */
    ACCESS_ROLE,
    /**
     * Represents a Scope.
     */
    TOKEN_SCOPE;

}
