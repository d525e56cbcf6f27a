/*
 * Parses a principal's permission scope into a resource type, a target pattern and an action set,
 * then tests requested PermissionScopes against it. parse splits at the first and last colon, so
 * the target may itself hold colons. The constructor turns the target into a case-insensitive
 * regex, and matches checks the type, a whole-target match and an action subset, in that order.
 */
package org.jalrenor.access.common;

import jakarta.annotation.Nonnull;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.v2.Action;

/**
 * A permission scope held by a principal, "resourceType:targetPattern:actions", where the target pattern may use
 * "*" for any characters (e.g. "system:accesstokens/client/*:wd"). It matches a {@link PermissionScope} of the same
 * resource type whose target fits the pattern (ignoring case) and whose actions it all grants.
 */
@Getter
public class PermissionScopeMatcher {
    private static final String ALL_ACTIONS = "*";

    private final PermissionScopeResourceType resourceType;
    private final String targetPattern;
    private final Set<Action> actions;
    @Getter(lombok.AccessLevel.NONE)
    private final Pattern compiledTarget;

    private PermissionScopeMatcher(PermissionScopeResourceType resourceType, String targetPattern, Set<Action> actions) {
        this.resourceType = resourceType;
        this.targetPattern = targetPattern;
        this.actions = actions;
        StringBuilder regex = new StringBuilder();
        for (String part : targetPattern.split("\\*", -1)) {
            if (!regex.isEmpty()) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        this.compiledTarget = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    public boolean matches(@Nonnull PermissionScope scope) {
        return resourceType == scope.getResourceType()
                && compiledTarget.matcher(scope.getTarget()).matches()
                && actions.containsAll(scope.getActions());
    }

    /**
     * @throws IllegalArgumentException if the scope is not a permission scope
     */
    @Nonnull
    public static PermissionScopeMatcher parse(String scope) {
        int typeEnd = scope == null ? -1 : scope.indexOf(':');
        int actionsStart = scope == null ? -1 : scope.lastIndexOf(':');
        // Rejects null, an empty type, a missing or empty target, and empty actions. For example,
        // "system:tokens/me:d" gives typeEnd 6 and actionsStart 16.
        if (typeEnd <= 0 || actionsStart <= typeEnd + 1 || actionsStart == scope.length() - 1) {
            throw new IllegalArgumentException("Invalid permission scope: " + scope);
        }
        PermissionScopeResourceType type = PermissionScopeResourceType.fromKey(scope.substring(0, typeEnd))
                .orElseThrow(() -> new IllegalArgumentException("Invalid permission scope resource type: " + scope));
        return new PermissionScopeMatcher(type, scope.substring(typeEnd + 1, actionsStart), parseActions(scope.substring(actionsStart + 1)));
    }

    public static Optional<PermissionScopeMatcher> tryParse(String scope) {
        try {
            return Optional.of(parse(scope));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    private static Set<Action> parseActions(String codes) {
        if (ALL_ACTIONS.equals(codes)) {
            return EnumSet.allOf(Action.class);
        }
        Set<Action> actions = EnumSet.noneOf(Action.class);
        // Commas are dropped and each remaining character is one code, so "wd" and "w,d" both give
        // WRITE and DELETE. An unknown letter throws, and tryParse turns that into an empty
        // result.
        for (char code : StringUtils.remove(codes, ',').toCharArray()) {
            actions.add(Action.fromCode(String.valueOf(code)));
        }
        return actions;
    }
}
