package org.jalrenor.access.server.service.converter.permission;

import jakarta.annotation.Nonnull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections4.CollectionUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.permission.LegacyToCurrentPermissionMapper;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.exception.PermissionConversionException;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.common.JsonUtils;

/**
 * Converts between the old permissions (which had arrays of PermissionAction/GroupPermission/RepoTargetSet) into a Resource model.
 * Used as inter-logic, and should be expanded by resource types
 */
@Slf4j
public abstract class LegacyPermissionConverterByType implements LegacyToCurrentPermissionMapper {


    private final JsonUtils jsonUtils = JsonUtils.getInstance();

    /**
     * This Comparator is used for sorting a map of permissions based on their modified date.
     * The permissions in the map are in a per permission-source form (each repository has its own permission).
     * By sorting the map based on the modified date,
     * we ensure that in case of conflicting repository patterns, the latest modified permission is used.
     */
    private static int compare(PermissionWithTarget p1, PermissionWithTarget p2) {
        // Ascending by modified time, so the latest-modified permission is applied last in
        // unifyTargets and its patterns win. Ties keep the iteration order of the set from
        // fromLegacyCustomData.
        return Long.compare(p1.getPermission().getModified(), p2.getPermission().getModified());
    }

    /**
     * Group legacy permissions in the map to a single resource
     *
     * @param permissions - permissions for a single resource type
     */
    Resource fromLegacy(Collection<Permission> permissions) {
        // Targets come from custom data, while actions come from the latest-modified permission
        // alone. An empty collection yields null actions.
        Map<String, TargetPatterns> targets = unifyTargets(permissions);
        return Resource.builder()
                .resourceType(getConverterType())
                .actions(getLegacyActionsFromPermissions(permissions))
                .targets(targets)
                .build();
    }

    /**
     * Returns a map of target names to target patterns, where each target name maps to a single target pattern.
     * The permissions in the collection are first converted into a set of PermissionWithTarget objects and then
     * filtered to remove any entries with a null target name.
     */
    private Map<String, TargetPatterns> unifyTargets(Collection<Permission> permissions) {
        // LinkedHashMap keeps the position of a target name's first insertion. A later put
        // replaces only the value.
        Map<String, TargetPatterns> map = new LinkedHashMap<>();
        fromLegacyCustomData(permissions).stream()
                .filter(permissionWithTarget -> permissionWithTarget.getTargetName() != null)
                .sorted(LegacyPermissionConverterByType::compare)
                .forEach(target -> {
                    // put returns the previous patterns for this name. The stream is sorted oldest
                    // first, so the newest permission's patterns remain in the map.
                    TargetPatterns exist = map.put(target.getTargetName(), target.getTargetPatterns());
                    logConflictsIfNeeded(target, exist);
                });
        return map;
    }

    /**
     * Logs potential conflicts between V1 permission targets
     */
    private void logConflictsIfNeeded(PermissionWithTarget target, TargetPatterns exist) {
        // Identical duplicate patterns are not reported; only a real change between two
        // permissions is logged.
        if (exist != null && !exist.equals(target.getTargetPatterns())) {
            log.debug(
                    "Permission target patterns were changed by deprecated permissions API." +
                            "Will take the latest change. Permission name: {}, Permission type: {}, Permission target: {}, Permission prev patterns: {}, New patterns: {}",
                    target.getTargetName(),
                    target.getPermission().getResourceType(),
                    target,
                    exist,
                    target.getTargetPatterns());
        }
    }

    /**
     * Convert a resource to legacy permissions.
     *
     * @param resource        - resource to convert
     * @param basePermission - base permission to fill its actions and resource type
     */
    Collection<Permission> toLegacy(Resource resource, Permission basePermission) {
        // Actions and legacy resource type are set once on the base, then copied into every legacy
        // permission built below.
        Permission resourceBasePermission = addLegacyActionsAndResourceType(resource, basePermission);
        Collection<String> targetsCustomData = getTargetsCustomData(resourceBasePermission.getCustomData(), resource);
        // Several distinct target sets need one legacy permission each. A digest keeps their names
        // apart, e.g. base "readers" on "artifact" gives display "readers_" plus 12 hex chars, and
        // name that value plus "_artifact".
        if (targetsCustomData.size() > 1) {
            List<Permission> legacyPermissions = new ArrayList<>();
            targetsCustomData.forEach(customData -> {
                String displayName = legacyDisplayNameWithDigest(basePermission.getName(), customData);
                legacyPermissions.add(PermissionImpl.buildFrom(resourceBasePermission)
                        // one legacy permission per custom data, each with its own digest
                        .name(legacyNameByDisplayAndResourceType(displayName, resource.getResourceType()))
                        .displayName(displayName)
                        .customData(customData)
                        .build());
            });
            return legacyPermissions;
        } else {
            // Zero or one target set produces a single permission without a digest. When the set
            // is empty, customData is not overridden here.
            PermissionImpl.Builder permissionBuilder = PermissionImpl.buildFrom(resourceBasePermission)
                    .name(legacyNameByDisplayAndResourceType(basePermission.getDisplayName(), resource.getResourceType()))
                    .displayName(basePermission.getDisplayName());
            if (CollectionUtils.isNotEmpty(targetsCustomData)) {
                targetsCustomData.stream().findFirst().ifPresent(permissionBuilder::customData);
            }
            return Collections.singleton(permissionBuilder.build());
        }
    }

    /**
     * Calculate name by display name and resource type.
     * @param displayName displayName of the original permission V2.
     * @param nonLegacyResourceType new resource type of the permission.
     * @return name by display name and resource type
     */
    public static String legacyNameByDisplayAndResourceType(String displayName, String nonLegacyResourceType) {
        // Example: "readers" and "artifact" give "readers_artifact". This matches the
        // NAME_DELIMITER format in LegacyPermissionConverterImpl.getLegacyName.
        return displayName + "_" + nonLegacyResourceType;
    }

    /**
     * Name = originalName_shaOf(sortedCustomData)
     * We add a digest to the name for legacy permission identifiers. The customData is a json representation of TargetPatterns,
     * sorted before hashing so that the digest does not depend on the order of the patterns.
     *
     * @param originalName original name (non-digest name)
     * @param customData customData as a JSON string
     * @return name in format of "originalName_" followed by the first 12 hex characters of the SHA-1 digest
     */
    String legacyDisplayNameWithDigest(String originalName, String customData) {
        try {
            // Every Java platform must provide SHA-1, so the catch below is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Hashing the sorted form gives the same name for the same patterns in any order.
            // SHA-1 gives 40 hex chars, so substring(0, 12) always has enough input and keeps the
            // first 6 bytes.
            String hash = Hex.encodeHexString(
                            digest.digest(getSortedCustomData(customData).getBytes(StandardCharsets.UTF_8))
                    ).substring(0, 12);
            return originalName + "_" + hash;
        } catch (NoSuchAlgorithmException e) {
            log.error("Cannot find algorithm for digest", e);
            throw new PermissionConversionException("Cannot find algorithm for digest", e);
        }
    }

    /**
     * Custom data contains pairs of include\exclude patterns in the following format:
     * [{"include_patterns":["includePattern1", "includePattern2"],"exclude_patterns":["excludePattern1", "excludePattern2"]}]
     * These patterns are sorted so that the order of patterns within the customData does not matter.
     */
    @Nonnull
    protected String getSortedCustomData(String customData) {
        return CustomDataWithRepoKeysConverter.getSortedPatterns(customData);
    }

    /**
     * Each target becomes one custom data string merged into the base custom data. The size of the
     * resulting set decides single versus digest-named permissions in toLegacy.
     */
    private Collection<String> getTargetsCustomData(String originalCustomData, Resource resource) {
        List<String> legacyCustomData = toLegacyCustomData(resource.getTargets());
        return legacyCustomData.stream()
                .map(customData -> jsonUtils.merge(originalCustomData, customData))
                .collect(Collectors.toCollection(LinkedHashSet::new)); // Use LinkedHashSet to keep ordering and filter duplications
    }

    /**
     * By default the legacy type is looked up by the converter key. ML converters return a fixed
     * type instead.
     */
    protected ResourceType getLegacyResourceType() {
        return ResourceType.fromKey(getConverterType());
    }

    /**
     * This is the key under which LegacyPermissionConverterImpl registers the converter and the
     * resource type written into Resource. It must be unique, because Collectors.toMap throws
     * IllegalStateException on duplicate keys.
     */
    protected abstract String getConverterType();

    /**
     * convert from list of old-apis PermissionAction to V2 model
     */
    protected Actions fromLegacyActions(Set<? extends PermissionAction>legacyActions) {
        // Principals whose type is neither USER nor GROUP are dropped. HashMap does not keep
        // principal order.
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
        return Actions.builder().users(users).groups(groups).build();
    }

    /**
     * A null v2 action throws. Actions with no legacy counterpart (empty Optional) are skipped
     * without failing.
     */
    protected Permission addLegacyActionsAndResourceType(Resource resource, Permission basePermission) {
        var builder = PermissionImpl.buildFrom(basePermission)
                .resourceType(getLegacyResourceType());
        resource.getActions().getUsers().forEach((username, actionsSet) ->
                actionsSet.forEach(action -> {
                    Optional<org.jalrenor.access.common.Action> legacyAction = toLegacyAction(action, basePermission.getName());
                    legacyAction.ifPresent(value -> builder.addUserAction(username, value));
                })
        );
        resource.getActions().getGroups().forEach((groupName, actionsSet) ->
                actionsSet.forEach(action -> {
                    Optional<org.jalrenor.access.common.Action> legacyAction = toLegacyAction(action, basePermission.getName());
                    legacyAction.ifPresent(value -> builder.addGroupAction(groupName, value));
                })
        );
        return builder.build();
    }

    /**
     * Extracts the target name(s) from the custom data of legacy permission based on the type of the legacy permission.
     * Permissions that do not keep the target name within their custom data have to override this method.
     *
     * @param permission the legacy permission
     * @return the target name (PermissionWithTarget) associated with the permission.
     */
    protected Set<PermissionWithTarget> fromLegacyCustomData(Collection<Permission> permission) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomData(permission);
    }

    /**
     * An empty input returns null. When permissions disagree on actions, the latest-modified one
     * wins and the difference is only logged.
     */
    private Actions getLegacyActionsFromPermissions(Collection<Permission> permissions) {
        if (permissions.isEmpty()) {
            return null;
        }
        Permission latestModifiedPermission = permissions.stream()
                .max(Comparator.comparingLong(Permission::getModified))
                .orElseThrow(() -> new PermissionConversionException("Cannot convert legacy permission action"));
        Actions actions = fromLegacyActions(latestModifiedPermission.getActions());
        if (!permissions.stream().map(Permission::getActions).map(this::fromLegacyActions).allMatch(actions::equals)) {
            log.info("While unifying legacy permissions to a single v2 permission resource, " +
                    "encounter different sets of actions. " +
                    "Permission actions where probably changed by deprecated permissions API. " +
                    "Will take actions set from the latest modified permission");
            log.debug("Permissions:" + permissions);
        }
        return actions;
    }

    protected List<String> toLegacyCustomData(Map<String, TargetPatterns> targetPatternsMap) {
        return CustomDataWithRepoKeysConverter.toLegacyCustomData(targetPatternsMap);
    }

    /**
     * WRITE and SCAN are renamed, and EXECUTE has no legacy counterpart here. Every other action
     * maps by identical enum name, and valueOf throws IllegalArgumentException if the legacy enum
     * lacks that name.
     */
    protected Optional<org.jalrenor.access.common.Action> toLegacyAction(Action action, String name) {
        if (action == null) {
            throw new PermissionConversionException(String.format("Permission %s: Action cannot be null", name));
        }
        if (action.equals(Action.WRITE)) {
            return Optional.of(org.jalrenor.access.common.Action.DEPLOY);
        }
        if (action.equals(Action.SCAN)) {
            return Optional.of(org.jalrenor.access.common.Action.MANAGE_XRAY_MD);
        }
        if (action.equals(Action.EXECUTE)) {
            log.info("Action EXECUTE is not supported for permission {} of type {}", name, getConverterType());
            return Optional.empty();
        }
        return Optional.of(org.jalrenor.access.common.Action.valueOf(action.name()));
    }

    /**
     * Collects each principal's actions into one set, so repeated grants of the same action
     * collapse.
     */
    private void addToActionsMap(Map<String, Set<Action>> members, PermissionAction legacyActions) {
        if (members.containsKey(legacyActions.getPrincipal())) {
            members.get(legacyActions.getPrincipal())
                    .add(LegacyToCurrentPermissionMapper.actionsFromLegacy(legacyActions.getAction()));
        } else {
            Set<Action> actionsSet = new HashSet<>();
            actionsSet.add(LegacyToCurrentPermissionMapper.actionsFromLegacy(legacyActions.getAction()));
            members.put(legacyActions.getPrincipal(), actionsSet);
        }
    }
}
