package org.jalrenor.access.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ScopeContainer;

/**
 * A token scope is a space-separated list of scopes; double quotes keep spaces inside one scope
 * (e.g. applied-permissions/groups:"my group").
 */
public final class TokenScopeUtils {
    /**
     * Longest scope kept as it is in the tokens table; a longer one is stored hashed (the token payload keeps the
     * plain scope).
     */
    static final int MAX_STORED_SCOPE_LENGTH = 1024;
    static final String HASHED_SCOPE_PREFIX = "HASHED:";

    private TokenScopeUtils() {
    }

    public static List<String> scopeToList(String scope) {
        List<String> scopes = new ArrayList<>();
        if (StringUtils.isBlank(scope)) {
            return scopes;
        }
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : scope.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (Character.isWhitespace(c) && !quoted) {
                addIfNotEmpty(scopes, current);
            } else {
                current.append(c);
            }
        }
        addIfNotEmpty(scopes, current);
        return scopes;
    }

    /**
     * @param scopes scopes, each of which may itself be a space-separated list
     */
    public static ScopeContainer scopeToScopeContainer(Collection<String> scopes) {
        List<String> all = flatten(scopes);
        return new ScopeContainer(scopeToGroups(all),
                all.contains(ScopeContainer.USER_SCOPE),
                all.contains(ScopeContainer.ADMIN_SCOPE));
    }

    /**
     * The groups named by group scopes ("applied-permissions/groups:..." and "member-of-groups:...").
     */
    public static Set<String> scopeToGroups(Collection<String> scopes) {
        Set<String> groups = new LinkedHashSet<>();
        for (String scope : flatten(scopes)) {
            if (scope.startsWith(ScopeContainer.GROUPS_SCOPE_PREFIX)) {
                groups.addAll(ScopeContainer.splitNames(scope.substring(ScopeContainer.GROUPS_SCOPE_PREFIX.length())));
            } else if (scope.startsWith(ScopeContainer.MEMBER_OF_GROUPS_SCOPE_PREFIX)) {
                groups.addAll(ScopeContainer.splitNames(scope.substring(ScopeContainer.MEMBER_OF_GROUPS_SCOPE_PREFIX.length())));
            }
        }
        return groups;
    }

    /**
     * The scope as stored: unchanged up to {@link #MAX_STORED_SCOPE_LENGTH} characters, otherwise "HASHED:" and its
     * SHA-256 in hex.
     */
    public static String hashScopeIfNeeded(String scope) {
        if (scope == null || scope.length() <= MAX_STORED_SCOPE_LENGTH) {
            return scope;
        }
        return HASHED_SCOPE_PREFIX + DigestUtils.sha256Hex(scope);
    }

    private static List<String> flatten(Collection<String> scopes) {
        List<String> all = new ArrayList<>();
        if (scopes != null) {
            scopes.forEach(scope -> all.addAll(scopeToList(scope)));
        }
        return all;
    }

    private static void addIfNotEmpty(List<String> scopes, StringBuilder current) {
        if (!current.isEmpty()) {
            scopes.add(current.toString());
            current.setLength(0);
        }
    }
}
