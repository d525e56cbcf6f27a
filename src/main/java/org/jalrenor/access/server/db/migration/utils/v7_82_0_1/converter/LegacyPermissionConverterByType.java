package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PermissionWithTarget;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Action;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Actions;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyAction;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermissionAction;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermissionPrincipalType;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Resource;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.TargetPatterns;
import org.jalrenor.access.server.exception.PermissionConversionException;

/***
 * This class serves for converting permissions from legacy format to new format
 * It has 3 methods: `fromLegacy`, `getLegacyActionsFromPermissions`, `unifyTargets`
 * `fromLegacy` merges multiple permissions to a `Resource` object.
 * `fromLegacy` uses `unifyTargets` and `getLegacyActionsFromPermissions`
 * `getLegacyActionsFromPermissions` converts action from old format: Set<LegacyPermissionAction> where LegacyPermissionAction is POJO {'principalId', 'action', 'principalType'} to a new format of actions
 * `unifyTargets` merges all `customData` from old permissions into a single map
 */
@Slf4j
public abstract class LegacyPermissionConverterByType {
    /**
     * Serves both as the lookup key in LegacyPermissionConverter and as the resourceType written
     * to the Resource.
     */
    protected abstract String getConverterType();

    /**
     * Entries with a null target name are ignored by unifyTargets. Sorting by modified time keeps
     * set order on ties only for ordered sets such as LinkedHashSet. For hash sets, tie order is
     * unspecified.
     */
    protected abstract Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions);

    /**
     * merge all targets of any resource type into a single permission
     */
    public Resource fromLegacy(Collection<LegacyPermission> permissions) {
        // Targets and actions come from the same permissions. Both keep the most recently modified
        // data when permissions conflict.
        Map<String, TargetPatterns> targets = unifyTargets(permissions);

        return Resource.builder()
                .resourceType(getConverterType())
                .actions(getLegacyActionsFromPermissions(permissions))
                .targets(targets)
                .build();
    }

    private Actions getLegacyActionsFromPermissions(Collection<LegacyPermission> permissions) {
        // Empty input yields null actions. groupingBy in LegacyPermissionConverter never produces
        // an empty group.
        if (permissions.isEmpty()) {
            return null;
        }

        // note that a single target may contain multiple action sets from different permissions,
        // so we need to select just one
        LegacyPermission latestModifiedPermission = permissions.stream()
                .max(Comparator.comparingLong(LegacyPermission::getModified))
                .orElseThrow(() -> new PermissionConversionException("Cannot convert legacy permission action"));
        // The orElseThrow cannot fire because empty input returned above.
        Actions actions = fromLegacyActions(latestModifiedPermission.getActions());

        // log situations where the actions of different permissions differ
        if (!permissions.stream()
                .map(LegacyPermission::getActions)
                .map(this::fromLegacyActions)
                .allMatch(actions::equals)) {
            log.warn("While unifying legacy permissions to a single v2 permission resource, encounter different sets of actions. Taking the actions from the latest modified permission");
            log.debug("Permissions:" + permissions);
        }
        return actions;
    }

    /**
     * Principal types other than USER and GROUP are ignored. Both maps are always non-null and may
     * be empty.
     */
    public Actions fromLegacyActions(Set<LegacyPermissionAction> legacyActions) {
        Map<Long, Set<Action>> users = new HashMap<>();
        Map<Long, Set<Action>> groups = new HashMap<>();
        for (LegacyPermissionAction action : legacyActions) {
            if (LegacyPermissionPrincipalType.USER.equals(action.getPrincipalType())) {
                addToActionsMap(users, action);
            }
            if (LegacyPermissionPrincipalType.GROUP.equals(action.getPrincipalType())) {
                addToActionsMap(groups, action);
            }
        }

        return Actions.builder()
                .users(users)
                .groups(groups)
                .build();
    }

    private void addToActionsMap(Map<Long, Set<Action>> members, LegacyPermissionAction legacyActions) {
        Action actionV2 = actionsFromLegacy(legacyActions.getAction());
        // Null or unconvertible actions are logged and skipped, so one bad action does not fail
        // the permission.
        if (actionV2 == null) {
            log.error(String.format("Cannot add 'null' permission action for %s", legacyActions));
            return;
        }

        // Actions per principal are a set. A user with TRIGGER and DISTRIBUTE ends up with a
        // single EXECUTE.
        if (members.containsKey(legacyActions.getPrincipalId())) {
            members.get(legacyActions.getPrincipalId()).add(actionV2);
        } else {
            Set<Action> actionsSet = new HashSet<>();
            actionsSet.add(actionV2);
            members.put(legacyActions.getPrincipalId(), actionsSet);
        }
    }

    private Action actionsFromLegacy(LegacyAction legacyAction) {
        if ( legacyAction == null) {
            return null;
        }

        Action action;
        try {
            // The listed cases are renamed. Every other LegacyAction must share its name with an
            // Action constant. Otherwise valueOf throws IllegalArgumentException and the action is
            // dropped.
            switch (legacyAction) {
                case DEPLOY:
                    action = Action.WRITE;
                    break;
                case TRIGGER:
                case DISTRIBUTE:
                    action = Action.EXECUTE;
                    break;
                case MANAGE_XRAY_MD:
                    action = Action.SCAN;
                    break;
                default:
                    action = Action.valueOf(legacyAction.name());
            }
        } catch (IllegalArgumentException e) {
            log.error("Cannot convert legacy permission action: " + legacyAction.name());
            return null;
        }
        return action;
    }

    /**
     * merge all targets and their patterns into a single permission
     * support conflicts by taking the latest target-patterns set (by permission modification time)
     */
    private Map<String, TargetPatterns> unifyTargets(Collection<LegacyPermission> permissions) {
        // Entries are put in ascending modified order, so each target name ends with the patterns
        // from its most recently modified permission. LinkedHashMap keeps each name at its
        // first-inserted position.
        Map<String, TargetPatterns> map = new LinkedHashMap<>();
        fromLegacyCustomData(permissions).stream()
                .filter(permissionWithTarget -> Objects.nonNull(permissionWithTarget.getTargetName()))
                .sorted(LegacyPermissionConverterByType::compare)
                .forEach(target -> {
                    TargetPatterns exist = map.put(target.getTargetName(), target.getTargetPatterns());
                    logConflictsIfNeeded(target, exist);
                });
        return map;
    }

    /**
     * Ascending by modified time, so the newest permission is applied last and wins in
     * unifyTargets.
     */
    private static int compare(PermissionWithTarget p1, PermissionWithTarget p2) {
        return Long.compare(p1.getPermission().getModified(), p2.getPermission().getModified());
    }

    private void logConflictsIfNeeded(PermissionWithTarget target, TargetPatterns exist) {
        // Only differing patterns are logged, at debug level. Identical duplicates are replaced
        // silently.
        if (exist != null && !exist.equals(target.getTargetPatterns())) {
            // eg repo A include a, exclude b; repo A include c; result: repo A include c
            log.debug("Permission target patterns were changed by deprecated permissions API." +
                            "Will take the latest change. Permission name: {}, Permission type: {}, Permission target: {}, Permission prev patterns: {}, New patterns: {}",
                    target.getTargetName(), target.getPermission().getResourceType(), target, exist, target.getTargetPatterns());
        }
    }
}
