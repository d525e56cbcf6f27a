/*
 * Base for converters that merge all legacy permissions of one resource type into a single v2
 * Resource. fromLegacy has the subclass expand permissions into PermissionWithTarget entries and
 * keeps those with a target name. It replays them oldest first into a name-keyed map, so the
 * latest modified permission wins each name. Actions come only from the latest modified
 * permission: user and group principals go into separate maps, and each legacy action is mapped to
 * a v2 action. Subclasses supply the resource type string, the custom-data expansion and a sorted
 * form of custom data.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.PermissionConversionException;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.PermissionAction;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.PermissionPrincipalType;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.Action;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.Actions;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.Resource;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.TargetPatterns;

/**
 * Class should implement any logic required to convert one or more legacy permissions to one new v2 permission
 */
@Slf4j
public abstract class LegacyPermissionConverterByType {
    /**
     * Ascending by modified timestamp, so later map puts overwrite earlier ones.
     */
    private static int compare(PermissionWithTarget o1, PermissionWithTarget o2) {
        return Long.compare(o1.getPermission().getModified(), o2.getPermission().getModified());
    }

    /**
     * Transform collection of {@link  LegacyPermission} to {@link  Resource}
     *
     * @param permissions Legacy permissions associated with an {@link  Resource}
     * @return {@link  Resource}
     */
    Resource fromLegacy(Collection<LegacyPermission> permissions) {
        // Targets are built first; actions are null when the collection is empty.
        Map<String, TargetPatterns> targets = unifyTargets(permissions);
        return Resource.builder().resourceType(getConverterType())
                .actions(getLegacyActionsFromPermissions(permissions))
                .targets(targets).build();
    }

    private Map<String, TargetPatterns> unifyTargets(Collection<LegacyPermission> permissions) {
        Map<String, TargetPatterns> map = new LinkedHashMap<>();
        fromLegacyCustomData(permissions)
                .stream()
                .filter(permissionWithTarget -> permissionWithTarget.getTargetName() != null)
                .sorted(LegacyPermissionConverterByType::compare)
                .forEach(target -> {
                    // put returns the previous patterns for that name; e.g. two entries named "a"
                    // modified at 100 and 200 leave the patterns of the one at 200.
                    TargetPatterns exist = map.put(target.getTargetName(), target.getTargetPatterns());
                    logConflictsIfNeeded(target, exist);
                });
        return map;
    }

    private void logConflictsIfNeeded(PermissionWithTarget target, TargetPatterns exist) {
        // Only a differing earlier value is logged, at debug level; identical repeats stay silent.
        if (exist != null && !exist.equals(target.getTargetPatterns())) {
            log.debug(
                    "Permission target patterns were changed by deprecated permissions API." +
                            "Will take the latest change. Permission name: {}, Permission type: {}, Permission target: {}, Permission prev patterns: {}, New patterns: {}",
                    target.getTargetName(), target.getPermission().getResourceType(), target, exist, target.getTargetPatterns());
        }
    }

    /**
     * Implementations must never return null.
     */
    @Nonnull
    protected abstract String getSortedCustomData(String customData);

    protected abstract String getConverterType();

    /**
     * Principal types other than USER and GROUP are skipped; each principal maps to the set of its
     * converted actions.
     */
    protected Actions fromLegacyActions(Set<? extends PermissionAction> legacyActions) {
        Map<String, Set<Action>> users = new HashMap<>();
        Map<String, Set<Action>> groups = new HashMap<>();
        for (PermissionAction action : legacyActions) {
            if (PermissionPrincipalType.USER.equals(action.getPrincipalType())) {
                addToActionsMap(users, action);
            }
            if (PermissionPrincipalType.GROUP.equals(action.getPrincipalType())) {
                addToActionsMap(groups, action);
            }
        }
        return Actions.builder()
                .users(users)
                .groups(groups)
                .build();
    }

    /**
     * Entries with a null target name are later skipped by unifyTargets.
     */
    protected abstract Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions);

    /**
     * Notice that it is assumed that the permission's actions are the same, but we need also to handle the case they aren't,
     * and take the actions from the latest modified permission.
     */
    private Actions getLegacyActionsFromPermissions(Collection<LegacyPermission> permissions) {
        // An empty collection gives null, not an empty Actions.
        if (permissions.isEmpty()) {
            return null;
        }
        LegacyPermission latestModifiedPermission = permissions.stream()
                .max(Comparator.comparingLong(LegacyPermission::getModified))
                .orElseThrow(() -> new PermissionConversionException("Cannot convert legacy permission action"));

        Actions actions = fromLegacyActions(latestModifiedPermission.getActions());
        // Every permission's actions are converted for the comparison, so an unsupported action in
        // any of them, not only the latest, throws PermissionConversionException. A mismatch only
        // logs.
        if (!permissions.stream().map(LegacyPermission::getActions).map(this::fromLegacyActions).
                allMatch(actions::equals)) {
            log.warn("While unifying legacy permissions to a single v2 permission resource, encounter different sets " +
                    "of actions. Taking the actions from the latest modified permission");
            log.debug("Permissions:" + permissions);
        }
        return actions;
    }

    private void addToActionsMap(Map<String, Set<Action>> members, PermissionAction legacyActions) {
        // Creates the principal's set on first sight; repeated actions collapse in the HashSet.
        if (members.containsKey(legacyActions.getPrincipal())) {
            members.get(legacyActions.getPrincipal()).add(actionsFromLegacy(legacyActions.getAction()));
        } else {
            Set<Action> actionsSet = new HashSet<>();
            actionsSet.add(actionsFromLegacy(legacyActions.getAction()));
            members.put(legacyActions.getPrincipal(), actionsSet);
        }
    }

    private Action actionsFromLegacy(org.jalrenor.access.server.service.backup.migration.v19.model.legacy.Action
                                             legacyAction) {
        // A null action fails the whole conversion.
        if (legacyAction == null) {
            log.error("Cannot convert 'null' legacy permission action");
            throw new PermissionConversionException("Cannot convert 'null' legacy permission action");
        }
        try {
            Action action;
            switch (legacyAction) {
                // DEPLOY maps to WRITE, TRIGGER and DISTRIBUTE to EXECUTE, MANAGE_XRAY_MD to SCAN;
                // any other action needs a same-named v2 constant.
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

            return action;
        } catch (IllegalArgumentException e) {
            log.error("Cannot convert legacy permission action: " + legacyAction.name());
            throw new PermissionConversionException("Cannot convert legacy permission action");
        }
    }
}
