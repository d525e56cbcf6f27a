/*
 * Rewrites the backup's permission list into a unified model before import, editing the list and
 * its maps in place. Permissions are grouped by the prefix of their serviceId. Principals named in
 * policy-manage actions of jfxr permissions get a policy_manager flag, and jfxr global and
 * resources permissions are then replaced by generated repo and build permissions. jfds
 * permissions are dropped or have their resource type, actions, custom data and display name
 * converted, jfmc ones are dropped, and users named in jfac and jf-access permissions become
 * admins before those permissions are dropped. Finally, permissions whose display name and
 * resource type collide get numbered display names.
 */
package org.jalrenor.access.server.service.backup.migration.v6;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.AbstractV4_0__UpdatePermissionCustomData;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V6UnifiedPermissionsConverter implements JsonConfigConverter {
    private static Logger log = LoggerFactory.getLogger(V6UnifiedPermissionsConverter.class);
    private static final String NAME = "name";
    private static final String DISPLAY_NAME = "displayName";
    private static final String RESOURCE_TYPE = "resourceType";
    private static final String REPO = "repo";
    private static final String BUILD = "build";
    private static final String ACTIONS = "actions";
    private static final String ACTION = "action";
    private static final String CUSTOM_DATA = "customData";
    /**
     * Parses the string-valued customData of jfds and resources permissions.
     */
    private JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String SERVICE_ID = "serviceId";
    private static final String PERMISSION_VALUE_KEY = "value";
    private static final String PERMISSION_SENSITIVE_KEY = "sensitive";

    @Override
    public void convert(JsonConfig config) {
        // The list must be modifiable, because permissions are removed from it and generated ones
        // are appended.
        List<Map> permissions = config.get("permissions");
        if (permissions == null) {
            return;
        }
        log.info("converting {} permission before import", permissions.size());

        // The grouping is taken once from the original list, so permissions appended later are not
        // seen by the per-service loops. Each serviceId must contain '@', for example "jfds@1"
        // groups under "jfds".
        Map<String, List<Map>> byServiceType = permissions.stream()
                .collect(Collectors.groupingBy(this::getServiceType));
        // Collected up front and grown as jfds permissions are renamed, so each rename check sees
        // the names taken so far.
        Set<String> permissionsDisplayNames = permissions.stream()
                .map(perm -> (String) perm.get(DISPLAY_NAME))
                .collect(Collectors.toSet());

        // Stream.ofNullable turns a missing users list into an empty map. Collectors.toMap throws
        // IllegalStateException if two users share a username, and the same holds for group names
        // below.
        Map<String, Map> usernameToUser = Stream.ofNullable(config.<List<Map>>get("users"))
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(u -> (String) u.get("username"), Function.identity()));

        Map<String, Map> groupNameToGroup = Stream.ofNullable(config.<List<Map>>get("groups"))
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(u -> (String) u.get("name"), Function.identity()));

        // The grouped list is separate from permissions, so the loop below can remove from and add
        // to permissions without a ConcurrentModificationException.
        List<Map> xrayPermissions = byServiceType.getOrDefault("jfxr", new ArrayList<>());

        // These grants must run before the loop below, because getConvertedXrayActions renames the
        // action maps in place and the policy-manage check reads the old names.
        makeUsersWithPermissionsPolicyManagers(usernameToUser, xrayPermissions);
        makeGroupWithPermissionsPolicyManagers(groupNameToGroup, xrayPermissions);

        xrayPermissions.forEach(perm -> {
            String resourceType = (String) perm.get(RESOURCE_TYPE);
            switch (resourceType) {
                case "global":
                    convertGlobalPermission(permissions, perm);
                    break;
                case "resources":
                    convertResourcePermission(permissions, perm);
                    break;
                // The return skips the removal below, so repo and build permissions are kept
                // unchanged; global, resources and unknown types all reach it.
                case REPO:
                case BUILD:
                    // Nothing to change here
                    log.trace("xray permission resource type '{}' doesn't need conversion", resourceType);
                    return;
                default:
                    log.warn("unknown xray permission resource type '{}' - skipping", resourceType);
            }
            // For global and resources types the original has been replaced by the copies added
            // above; an unknown type is simply dropped.
            permissions.remove(perm);
        });

        byServiceType.getOrDefault("jfds", new ArrayList<>()).forEach(perm -> {
            String name = (String) perm.get(NAME);
            // A name flagged by the helper drops the permission and skips the rest of its
            // conversion.
            if (AbstractV4_0__UpdatePermissionCustomData.shouldDeleteDistPermissionWithName(name)) {
                permissions.remove(perm);
                return;
            }
            // Map.replace with an expected value changes the key only when the current value
            // matches, so each line maps one old resource type and leaves the others alone.
            perm.replace(RESOURCE_TYPE, "RELEASE_BUNDLES", "release_bundle");
            perm.replace(RESOURCE_TYPE, "DISTRIBUTION_SITES", "destination");
            ArrayList<Map> actions = (ArrayList<Map>) perm.getOrDefault(ACTIONS, new ArrayList<>());
            List<Object> convertedActions = convertDistributionActions(actions);
            perm.put(ACTIONS, convertedActions);
            // The custom-data rewrite applies only after the resource type has been mapped to
            // release_bundle; other types keep their customData.
            if (perm.getOrDefault(RESOURCE_TYPE, "").equals("release_bundle")) {
                String customData = (String) perm.getOrDefault(CUSTOM_DATA, "{}");
                perm.put(CUSTOM_DATA, convertDistributionCustomData(customData));
            }
            // The helper decides from the names taken so far whether a new display name is needed,
            // and the new name is registered so later permissions avoid it.
            String displayName = (String) perm.get(DISPLAY_NAME);
            AbstractV4_0__UpdatePermissionCustomData.convertDistributionDisplayNameIfNeeded(permissionsDisplayNames, displayName)
                    .ifPresent(newName -> {
                        perm.put(DISPLAY_NAME, newName);
                        permissionsDisplayNames.add(newName);
                    });
        });
        // jfmc permissions are removed without any conversion.
        byServiceType.getOrDefault("jfmc", new ArrayList<>()).forEach(permissions::remove);

        // jfac and jf-access permissions are handled together: every principal in any of their
        // actions that matches a username is made admin, then all of them are removed. Principals
        // that match only a group are not changed.
        List<Map> accessPermissions = byServiceType.getOrDefault("jfac", new ArrayList<>());
        accessPermissions.addAll(byServiceType.getOrDefault("jf-access", new ArrayList<>()));
        makeUsersWithPermissionsAdmins(usernameToUser, accessPermissions);
        accessPermissions.forEach(permissions::remove);

        // This runs over the final list, including the permissions generated from jfxr ones.
        updateConflictingDisplayNames(permissions);
        log.info("{} permission to import after v5 conversion", permissions.size());
        log.trace("v5 converted permissions: {}", permissions);
    }

    private void updateConflictingDisplayNames(List<Map> permissions) {
        // Keeps only permissions whose (display name, resource type) pair occurs more than once,
        // then regroups them by display name alone. For example, two repo permissions named "Dev"
        // from serviceIds a and b form one entry "Dev" -> [both].
        Map<String, List<Map>> conflictingPermissionsByName = permissions.stream()
                .collect(Collectors.groupingBy(this::pairOfDisplayNameAndResourceType)).values().stream()
                .filter(l -> l.size() > 1)
                .flatMap(Collection::stream)
                .collect(
                        // groups them by display name,
                        // one group by `serviceId` will keep its name
                        Collectors.groupingBy(p -> (String) p.get(DISPLAY_NAME)));
        log.debug("resolving conflicts in permissions with display names: {}", conflictingPermissionsByName.keySet());
        // Holds every display name in use and grows as names are assigned, so no generated name
        // repeats an existing one.
        Set<String> displayNames = permissions.stream()
                .map(p -> (String) p.get(DISPLAY_NAME))
                .collect(Collectors.toSet());
        for (Map.Entry<String, List<Map>> entry: conflictingPermissionsByName.entrySet()) {
            String oldDisplayName = entry.getKey();
            List<Map> conflictingPermissions = entry.getValue();
            // Permissions with the same serviceId share one new name. values() is a view backed by
            // the grouping map, so removeFirstElement removes that group from it.
            var groupedByServiceId = conflictingPermissions.stream()
                    .collect(Collectors.groupingBy(p -> p.get(SERVICE_ID)))
                    .values();
            // removes one element from it
            removeFirstElement(groupedByServiceId);

            updateDisplayNames(oldDisplayName, groupedByServiceId, displayNames);
        }
    }

    private void updateDisplayNames(String oldDisplayName, Collection<List<Map>> groupedByServiceId, Set<String> displayNames) {
        // Suffixes start at 1 and skip any name already taken. With old "Dev" and an existing
        // "Dev1", the first group gets "Dev2" and the next gets "Dev3"; i keeps counting across
        // groups.
        int i = 1;
        for (List<Map> sameServiceId : groupedByServiceId) {
            String updatedDisplayName = oldDisplayName + (i++);
            while (!displayNames.add(updatedDisplayName)) {
                updatedDisplayName = oldDisplayName + (i++);
            }
            for (Map currentPermission : sameServiceId) {
                currentPermission.put(DISPLAY_NAME, updatedDisplayName);
            }
        }
    }

    private void removeFirstElement(Collection<List<Map>> groupedByServiceId) {
        // Removal goes through the iterator because the collection is a map's values view.
        Iterator<List<Map>> iterator = groupedByServiceId.iterator();
        if (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    private Pair<String, String> pairOfDisplayNameAndResourceType(Map perm) {
        // Pair defines equals and hashCode on both parts, so it serves as a composite grouping
        // key.
        return Pair.of((String) perm.get(DISPLAY_NAME), (String) perm.get(RESOURCE_TYPE));
    }

    private void replaceDisplayNameIfEquals(Map perm, String oldDisplayName, String newDisplayName) {
        if (oldDisplayName.equals(perm.get(DISPLAY_NAME))) {
            perm.put(DISPLAY_NAME, newDisplayName);
        }
    }

    /**
     * Returns the text before the first '@', for example "jfds@123" gives "jfds". A serviceId
     * without '@' makes substring throw StringIndexOutOfBoundsException, and a missing one throws
     * NullPointerException.
     */
    private String getServiceType(Map perm) {
        String serviceId = (String) perm.get(SERVICE_ID);
        return serviceId.substring(0, serviceId.indexOf('@'));
    }

    private void makeUsersWithPermissionsAdmins(Map<String, Map> usernameToUser, List<Map> accessPermissions) {
        // Every action counts, so any user named at all becomes admin.
        Predicate<Map> actionFilter = action -> true;
        Consumer<Map> actionConverter = this::makeUserAdmin;
        applyConverterOnMatchingActions(usernameToUser, accessPermissions, actionFilter, actionConverter);
    }

    private void makeUsersWithPermissionsPolicyManagers(Map<String, Map> usernameToUser, List<Map> xrayPermissions) {
        // Only actions that the helper treats as policy-manage grant the flag.
        Predicate<Map> actionFilter = action -> AbstractV4_0__UpdatePermissionCustomData.isPolicyManageAction((String) action.get(ACTION));
        Consumer<Map> actionConverter = this::makeUserPolicyManager;
        applyConverterOnMatchingActions(usernameToUser, xrayPermissions, actionFilter, actionConverter);
    }

    private void makeGroupWithPermissionsPolicyManagers(Map<String, Map> groupNameToGroup, List<Map> xrayPermissions) {
        Predicate<Map> actionFilter = action -> AbstractV4_0__UpdatePermissionCustomData.isPolicyManageAction((String) action.get(ACTION));
        Consumer<Map> actionConverter = this::makeGroupPolicyManager;
        applyConverterOnMatchingActions(groupNameToGroup, xrayPermissions, actionFilter, actionConverter);
    }

    /**
     * Flattens all actions of the given permissions and keeps those that pass the filter. It looks
     * up each non-blank principal in the given map and applies the converter to each entity found.
     * An entity named in several actions is converted each time, but the converters only put fixed
     * values, so the result is the same.
     */
    private void applyConverterOnMatchingActions(Map<String, Map> principalToEntity,
                                                 List<Map> permissions,
                                                 Predicate<Map> actionFilter,
                                                 Consumer<Map> actionConverter) {
        permissions.stream()
        .map(p -> (List<Map>) p.getOrDefault(ACTIONS, new ArrayList<>()))
        .flatMap(Collection::stream)
        .filter(actionFilter)
        .map(action -> (String) action.getOrDefault("principal", ""))
        .filter(StringUtils::isNotBlank)
        .map(principalToEntity::get)
        .filter(Objects::nonNull)
        .forEach(actionConverter);
    }

    private void makeUserAdmin(Map user) {
        // An existing customData map is edited in place, so it must be mutable; otherwise a new
        // HashMap is created and stored. The entries use the value/sensitive shape of the v4
        // conversion, with the string "true" as the value.
        Map customData = (Map) user.getOrDefault(CUSTOM_DATA, new HashMap<>());
        customData.put("artifactory_admin", ImmutableMap.of(PERMISSION_VALUE_KEY, "true", PERMISSION_SENSITIVE_KEY, false));
        customData.put("updatable_profile", ImmutableMap.of(PERMISSION_VALUE_KEY, "true", PERMISSION_SENSITIVE_KEY, false));
        user.put(CUSTOM_DATA, customData);
    }

    private void makeUserPolicyManager(Map user) {
        Map customData = (Map) user.getOrDefault(CUSTOM_DATA, new HashMap<>());
        customData.put("policy_manager", ImmutableMap.of(PERMISSION_VALUE_KEY, "true", PERMISSION_SENSITIVE_KEY, false));
        user.put(CUSTOM_DATA, customData);
    }

    private void makeGroupPolicyManager(Map group) {
        Map customData = (Map) group.getOrDefault(CUSTOM_DATA, new HashMap<>());
        // Group entries get only a value key, without the sensitive flag that users get.
        customData.put("policy_manager", ImmutableMap.of(PERMISSION_VALUE_KEY, "true"));
        group.put(CUSTOM_DATA, customData);
    }

    private String convertDistributionCustomData(String oldCustomData) {
        JsonNode customDataJsonTree = jsonUtils.readTree(oldCustomData);

        JsonNode releaseBundles = customDataJsonTree.get("releaseBundles");
        if (releaseBundles == null) {
            return oldCustomData;
        }
        List<String> updated = new ArrayList<>();
        releaseBundles.forEach(releaseBundle -> updated.add(releaseBundle.asText() + "/**"));

        var permissionCustomData = AbstractV4_0__UpdatePermissionCustomData.PermissionCustomData.builder()
                .repoKeys(Collections.singletonList("release-bundles"))
                .includePattern(String.join(",", updated))
                .build();
        return permissionCustomData.toJson();
    }

    /**
     * Each old action expands into one copy per new name the helper returns, and a null result
     * drops the action. The copies keep all other keys of the action, and distinct then merges
     * maps equal in every key, so two old actions that map to the same new action for the same
     * principal collapse into one.
     */
    private List<Object> convertDistributionActions(ArrayList<Map> actions) {
        return actions.stream()
                .flatMap(action -> {
                    ImmutableList<String> copyFrom = AbstractV4_0__UpdatePermissionCustomData.toNewDistributionActions((String) action.get(ACTION));
                    if (copyFrom == null) {
                        return Stream.empty();
                    }
                    return copyFrom.stream()
                            .map(distAction -> {
                                Map copy = new HashMap<>(action);
                                copy.put(ACTION, distAction);
                                return copy;
                            });
                })
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * The converted action list is computed once and the same list instance goes into both
     * generated permissions. A repo permission is added when customData has "repositories" and a
     * build permission when it has "builds"; with neither, nothing is added and the caller still
     * removes the original.
     */
    private void convertResourcePermission(List<Map> permissions, Map resourcePermission) {
        List<Map> convertedActions = getConvertedXrayActions(resourcePermission);
        String oldCustomData = (String) resourcePermission.getOrDefault(CUSTOM_DATA, "{}");
        String serviceId = (String) resourcePermission.get(SERVICE_ID);
        JsonNode customDataJsonTree = jsonUtils.readTree(oldCustomData);
        JsonNode repositories = customDataJsonTree.get("repositories");
        if (repositories != null) {
            var newPermissionCustomData = AbstractV4_0__UpdatePermissionCustomData.customDataFromXrayRepoCustomData(repositories);
            // The copy is shallow, so keys not overwritten, such as displayName and serviceId, are
            // carried over from the original.
            Map repo = new HashMap<>(resourcePermission);
            repo.put(NAME, AbstractV4_0__UpdatePermissionCustomData.generatePermissionName(serviceId));
            repo.put(RESOURCE_TYPE, REPO);
            repo.put(ACTIONS, convertedActions);
            repo.put(CUSTOM_DATA, newPermissionCustomData.toJson());
            permissions.add(repo);
        }
        JsonNode builds = customDataJsonTree.get("builds");
        if (builds != null) {
            var newPermissionCustomData = AbstractV4_0__UpdatePermissionCustomData.customDataFromXrayBuildCustomData(builds, "artifactory-build-info");
            Map build = new HashMap<>(resourcePermission);
            build.put(NAME, AbstractV4_0__UpdatePermissionCustomData.generatePermissionName(serviceId));
            build.put(RESOURCE_TYPE, BUILD);
            build.put(ACTIONS, convertedActions);
            build.put(CUSTOM_DATA, newPermissionCustomData.toJson());
            permissions.add(build);
        }
    }

    private void convertGlobalPermission(List<Map> permissions, Map globalPermission) {
        // Each call adds exactly one repo and one build permission, both granting the converted
        // actions over the default all-repos or all-builds custom data.
        List<Map> convertedActions = getConvertedXrayActions(globalPermission);
        // Convert to 1 repo and 1 build permission, renaming the admin display names.
        replaceDisplayNameIfEquals(globalPermission, "Admins", "old-xray-admins1");
        replaceDisplayNameIfEquals(globalPermission, "internal@admin", "old-xray-admins2");
        // The display name is replaced before copying, so both copies carry the renamed admin
        // display name.
        Map repo = new HashMap<>(globalPermission);
        String serviceId = (String) globalPermission.get(SERVICE_ID);
        repo.put(NAME, AbstractV4_0__UpdatePermissionCustomData.generatePermissionName(serviceId));
        repo.put(RESOURCE_TYPE, REPO);
        repo.put(ACTIONS, convertedActions);
        // put default all repos custom data instead
        repo.put(CUSTOM_DATA, AbstractV4_0__UpdatePermissionCustomData.defaultPermissionCustomData.toJson());
        permissions.add(repo);
        Map build = new HashMap<>(globalPermission);
        build.put(NAME, AbstractV4_0__UpdatePermissionCustomData.generatePermissionName(serviceId));
        build.put(RESOURCE_TYPE, BUILD);
        build.put(ACTIONS, convertedActions);
        // put default all builds custom data instead
        build.put(CUSTOM_DATA, AbstractV4_0__UpdatePermissionCustomData.defaultBuildPermissionCustomData.toJson());
        permissions.add(build);
    }

    private List<Map> getConvertedXrayActions(Map globalPermission) {
        // Renames each action in place on the original action maps, then returns those whose new
        // name is not null, de-duplicated by map equality. Because of this in-place edit, the
        // policy-manager grants in convert must run first.
        List<Map> actions = (List<Map>) globalPermission.getOrDefault(ACTIONS, new ArrayList<>());
        actions.forEach(action -> action.put(ACTION,
                AbstractV4_0__UpdatePermissionCustomData.xrayActionToNewAction((String) action.get(ACTION))));
        return actions.stream()
                .filter(action -> action.get(ACTION) != null)
                .distinct()
                .collect(Collectors.toList());
    }

}
