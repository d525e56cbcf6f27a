/*
 * Checks whether the caller may add, change or remove the Anonymous user's entry in a permission
 * target's user actions, and throws ForbiddenException when not. validate compares the new and
 * original Actions through extractAnonymousActions. It runs validateAssignment for any add, change
 * or removal, and validateActions only when the new Actions hold a non-empty anonymous set. Both
 * checks read the live configuration on every call and let platform admins through, except that
 * adding Anonymous while anonymous access is disabled is refused even for admins.
 */
package org.jalrenor.access.server.service.permission;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A dedicated service that provides specific call points for Anonymous user Permission logic.
 */
@Service
public class AnonymousPermissionValidator {
    private static final Logger log = LoggerFactory.getLogger(AnonymousPermissionValidator.class);
    private final InternalConfigurationServicePool configPool;
    private final AuthorizationService authorizationService;

    @Autowired
    public AnonymousPermissionValidator(InternalConfigurationServicePool configPool,
                                        AuthorizationService authorizationService) {
        this.configPool = configPool;
        this.authorizationService = authorizationService;
    }

    /**
     * Unchanged entries produce no check. Example: original {READ} and new {READ} skips
     * everything; original null and new {READ} is an add; original {READ} and new null is a
     * removal and runs only validateAssignment(false).
     */
    public void validate(@Nullable Actions newActions, @Nullable Actions originalActions) {
        Set<Action> newAnonymousActions = extractAnonymousActions(newActions);
        Set<Action> originalAnonymousActions = extractAnonymousActions(originalActions);

        boolean isAnonymousInNew = newAnonymousActions != null;
        boolean isAnonymousInOriginal = originalAnonymousActions != null;
        if (isAnonymousInNew) {
            boolean isAdd = !isAnonymousInOriginal;
            if (isAdd || !Objects.equals(newAnonymousActions, originalAnonymousActions)) {
                validateAssignment(isAdd);
                validateActions(newAnonymousActions, originalAnonymousActions);
            }
        } else if (isAnonymousInOriginal) {
            validateAssignment(false);
        }
    }

    @Nullable
    public Set<Action> extractAnonymousActions(@Nullable Actions actions) {
        // Null means Anonymous is not assigned, whether the users map is missing or has no
        // anonymous entry.
        if (actions == null || actions.getUsers() == null) {
            return null;
        }
        // The key match ignores case; if several keys differ only by case, the first in the map's
        // iteration order is used.
        Set<Action> anonymousActions = actions.getUsers()
                .entrySet().stream()
                .filter(entry -> "anonymous".equalsIgnoreCase(entry.getKey()))
                .map(Map.Entry::getValue).findFirst().orElse(null);
        // An empty action set is folded into null, so clearing Anonymous's actions is judged as a
        // removal rather than an edit.
        return (anonymousActions == null || anonymousActions.isEmpty()) ? null : anonymousActions;
    }

    public boolean isPlatformAdmin() {
        return authorizationService.isAdmin();
    }

    private void validateAssignment(boolean isAdd) {
        boolean anonymousAccessEnabled = configPool.getInternalConfigurationService().getConfiguration()
                .getSecurity().getAnonymousAccessEnabled();
        // With anonymous access off, adding is refused for everyone, and edits and removals are
        // left to platform admins only.
        if (!anonymousAccessEnabled) {
            if (isAdd) {
                throwForbidden("Cannot add Anonymous user to permission targets when Anonymous Access is disabled.");
            }
            if (!isPlatformAdmin()) {
                throwForbidden("User is unauthorized to edit or remove Anonymous user when Anonymous Access is disabled. Only platform admins can do so in this state.");
            }
            return;
        }

        if (isPlatformAdmin()) {
            return;
        }

        // With anonymous access on, a non-admin needs this permissions setting for any add, edit
        // or removal.
        boolean manageUsersCanAssignAnonymous = configPool.getInternalConfigurationService().getConfiguration()
                .getPermissions().getManageUserCanAssignAnonymous();
        if (!manageUsersCanAssignAnonymous) {
            throwForbidden("User is unauthorized to add, edit, or remove Anonymous user in permission targets.");
        }
    }

    /**
     * A non-admin may change which allowed actions Anonymous holds, but the set of restricted
     * actions, those not allowed, must stay exactly as it was.
     */
    private void validateActions(Set<Action> newAnonymousActions, @Nullable Set<Action> originalAnonymousActions) {
        if (isPlatformAdmin()) {
            return;
        }

        List<String> allowedConfig = configPool.getInternalConfigurationService().getConfiguration()
                .getPermissions().getManageUserAnonymousActions();
        // Configured names are upper-cased before Action.valueOf, so their case does not matter; a
        // name with no matching constant makes valueOf throw IllegalArgumentException.
        Set<Action> allowedActions = allowedConfig.stream()
                .map(s -> Action.valueOf(s.toUpperCase(Locale.ROOT)))
                .collect(Collectors.toSet());

        Set<Action> nonAllowedInOriginal = originalAnonymousActions == null ? Collections.emptySet() : originalAnonymousActions.stream()
                .filter(a -> !allowedActions.contains(a))
                .collect(Collectors.toSet());
        Set<Action> nonAllowedInNew = newAnonymousActions.stream()
                .filter(a -> !allowedActions.contains(a))
                .collect(Collectors.toSet());

        // Example: allowed {READ}, original {READ, DELETE}, new {WRITE}: the restricted sets are
        // {DELETE} and {WRITE}, so the message reports WRITE added and DELETE removed. Original
        // {READ, DELETE} to new {DELETE} passes, since only an allowed action changed.
        if (!nonAllowedInOriginal.equals(nonAllowedInNew)) {
            Set<Action> restrictedAdded = new HashSet<>(nonAllowedInNew);
            restrictedAdded.removeAll(nonAllowedInOriginal);

            Set<Action> restrictedRemoved = new HashSet<>(nonAllowedInOriginal);
            restrictedRemoved.removeAll(nonAllowedInNew);

            StringBuilder message = new StringBuilder("User is unauthorized to modify restricted actions for the Anonymous user.");
            if (!restrictedAdded.isEmpty()) {
                message.append(" Restricted actions added: [")
                        .append(restrictedAdded.stream().map(Enum::name).collect(Collectors.joining(", ")))
                        .append("].");
            }
            if (!restrictedRemoved.isEmpty()) {
                message.append(" Restricted actions removed: [")
                        .append(restrictedRemoved.stream().map(Enum::name).collect(Collectors.joining(", ")))
                        .append("].");
            }
            throwForbidden(message.toString());
        }
    }

    /**
     * Logs the reason at debug level before throwing.
     */
    private static void throwForbidden(String message) {
        log.debug(message);
        throw new ForbiddenException(message);
    }
}
