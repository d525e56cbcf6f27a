package org.jalrenor.access.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.util.TokenScopeUtils;

/**
 * The parsed form of a token's scopes (see {@link TokenScopeUtils#scopeToScopeContainer}), and the rules of the scope
 * formats:
 * <ul>
 * <li>"applied-permissions/user": the user's own permissions (an identity token)</li>
 * <li>"applied-permissions/admin": admin permissions</li>
 * <li>"applied-permissions/groups:g1,g2" (names may be double-quoted): the permissions of those groups</li>
 * <li>"member-of-groups:g1,g2" or "member-of-groups:*": group membership</li>
 * <li>"applied-permissions/roles:projectKey:role1,role2": project roles</li>
 * <li>"applied-permissions/application:applicationKey": an application</li>
 * </ul>
 */
public class ScopeContainer {
    public static final String USER_SCOPE = "applied-permissions/user";
    public static final String ADMIN_SCOPE = "applied-permissions/admin";
    public static final String GROUPS_SCOPE_PREFIX = "applied-permissions/groups:";
    public static final String MEMBER_OF_GROUPS_SCOPE_PREFIX = "member-of-groups:";
    public static final String ALL_GROUPS_MEMBER_SCOPE = MEMBER_OF_GROUPS_SCOPE_PREFIX + "*";
    public static final String PROJECT_ROLES_SCOPE_PREFIX = "applied-permissions/roles:";
    public static final String APPLICATION_SCOPE_PREFIX = "applied-permissions/application:";
    public static final Function<String, String> APPLICATION_RESOURCE_FORMAT = applicationKey -> APPLICATION_SCOPE_PREFIX + applicationKey;
    private static final String INTERNAL_SCOPE_PREFIX = "internal:";

    /**
     * Mutable: callers may add the user's own groups.
     */
    private final Set<String> groups;
    private final boolean userPermission;
    private final boolean admin;

    public ScopeContainer(Set<String> groups, boolean userPermission, boolean admin) {
        this.groups = groups;
        this.userPermission = userPermission;
        this.admin = admin;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public boolean hasUserPermission() {
        return userPermission;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * An identity token carries the user's own permissions or membership of all its groups.
     */
    public static boolean hasIdentityTokenScope(Collection<String> scopes) {
        return scopes != null && scopes.stream().anyMatch(scope -> USER_SCOPE.equals(scope) || ALL_GROUPS_MEMBER_SCOPE.equals(scope));
    }

    public static boolean isProjectRoleScope(String scope) {
        return scope != null && scope.startsWith(PROJECT_ROLES_SCOPE_PREFIX) && StringUtils.isNotBlank(projectKeyPart(scope));
    }

    public static Optional<String> extractProjectKeyFromProjectRoleScope(String scope) {
        if (!isProjectRoleScope(scope)) {
            return Optional.empty();
        }
        return Optional.of(projectKeyPart(scope));
    }

    public static Set<String> extractRolesFromProjectRoleScope(String scope) {
        if (!isProjectRoleScope(scope)) {
            return Set.of();
        }
        String roles = scope.substring(scope.indexOf(':', PROJECT_ROLES_SCOPE_PREFIX.length()) + 1);
        return splitNames(roles);
    }

    public static boolean compareScopeWithProjectKey(String scope, String projectKey) {
        return extractProjectKeyFromProjectRoleScope(scope).map(key -> key.equals(projectKey)).orElse(false);
    }

    /**
     * Splits a space-separated scope into its scopes.
     *
     * @throws IllegalArgumentException when no scope is given, or an internal scope ("internal:...") is asked for
     *                                  without being allowed
     */
    public static Collection<String> requireValidScopes(String scope, boolean allowInternalScopes) {
        List<String> scopes = TokenScopeUtils.scopeToList(scope);
        if (scopes.isEmpty()) {
            throw new IllegalArgumentException("Token scope is required");
        }
        if (!allowInternalScopes) {
            scopes.stream()
                    .filter(s -> s.toLowerCase(java.util.Locale.ROOT).startsWith(INTERNAL_SCOPE_PREFIX))
                    .findFirst()
                    .ifPresent(s -> {
                        throw new IllegalArgumentException("Scope '" + s + "' is not allowed");
                    });
        }
        return scopes;
    }

    /**
     * Names of a comma separated list whose entries may be double-quoted.
     */
    public static Set<String> splitNames(String names) {
        return Arrays.stream(names.split(","))
                .map(String::trim)
                .map(name -> StringUtils.strip(name, "\""))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static String projectKeyPart(String scope) {
        int end = scope.indexOf(':', PROJECT_ROLES_SCOPE_PREFIX.length());
        return end < 0 ? null : scope.substring(PROJECT_ROLES_SCOPE_PREFIX.length(), end);
    }
}
