/*
 * Rewrites the access permission tables in one Flyway Java migration. It loads every permission,
 * action and JSON custom-data row into memory and groups the permissions by the service-type
 * prefix of their service id. Each service type is then handled in turn: access and mission
 * control permissions are deleted, with users that held access actions first made admins. Xray
 * permissions are replaced by new repo and build permissions, distribution permissions get new
 * action letters, resource types, custom data and display names, and artifactory permissions are
 * left alone. Several steps mirror their SQL changes in the in-memory list of all permissions,
 * which the closing pass uses to rename clashing display names before a unique index on display
 * name and resource type is rebuilt.
 */
package org.jalrenor.access.server.db.migration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.jalrenor.storage.util.DaoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Abstract Java code migration - converting the permissions of the different services and updating their
 * additional data in the access_permissions_custom_data table.
 */
@SuppressWarnings({"unused", "CodeBlock2Expr"})
public abstract class AbstractV4_0__UpdatePermissionCustomData extends BaseJavaMigration {
    private static Logger log = LoggerFactory.getLogger(AbstractV4_0__UpdatePermissionCustomData.class);
    // Each old single-letter distribution action expands to one of these lists; every list
    // includes "r", so any kept distribution action also grants read.
    private static final ImmutableList<String> distributionAdminActions = ImmutableList.of("r", "w", "x", "d");
    private static final ImmutableList<String> distributionWriteActions = ImmutableList.of("r", "w");
    private static final ImmutableList<String> distributionDeleteActions = ImmutableList.of("r", "d");
    private static final ImmutableList<String> distributionDistributeActions = ImmutableList.of("r", "x");
    private static final ImmutableList<String> distributionReadActions = ImmutableList.of("r");
    private static final String ACCESS_MIGRATION = "access-migration";
    private static final String DEFAULT_BUILD_REPO_KEY = "artifactory-build-info";
    public static final String DEFAULT_RELEASE_BUNDLE_REPO_KEY = "release-bundles";
    // Shared static instance whose repo keys migrate() replaces with the detected build-info repo
    // key before any xray global permission is converted, so it is mutable state, not a constant.
    public static final PermissionCustomData defaultBuildPermissionCustomData = PermissionCustomData.builder()
            .updatedBy(ACCESS_MIGRATION)
            .excludePattern("")
            .includePattern("**")
            .repoKeys(Collections.singletonList(DEFAULT_BUILD_REPO_KEY))
            .build();
    // Custom data for the new repo permission made from an xray global permission: every path in
    // the repo key "ANY".
    public static final PermissionCustomData defaultPermissionCustomData = PermissionCustomData.builder()
            .updatedBy(ACCESS_MIGRATION)
            .excludePattern("")
            .includePattern("**")
            .repoKeys(Collections.singletonList("ANY"))
            .build();
    private static final String PERM_ID = "perm_id";
    // Both generators read and reserve id ranges through the migration connection; they are null
    // until initIdGenerator runs, so nothing may insert permissions or actions before that.
    private RangeBasedIdGenerator permissionsIdGenerator;
    private RangeBasedIdGenerator actionsIdGenerator;
    private JsonUtils jsonUtils = JsonUtils.getInstance();
    // Set by initBuildRepoKey from the old custom data and used for every new build permission.
    private String buildsRepoKey;

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        // Custom data is read first because the build-info repo key has to be detected from it
        // before any xray conversion.
        List<DbPermissionCustomData> oldCustomData = DbMigrationUtils.readQuery(connection,
                (resultSet) -> toOldDbPermissionCustomData(resultSet), "SELECT * FROM access_permissions_custom_data");
        initBuildRepoKey(oldCustomData);
        // Overwrites the shared static default so xray global permissions point at the detected
        // build-info repo rather than the literal default key.
        defaultBuildPermissionCustomData.setRepoKeys(Collections.singletonList(buildsRepoKey));
        initIdGenerator(connection);
        List<DbPermission> dbPermissions = DbMigrationUtils.readQuery(connection,
                (resultSet) -> toDbPermission(resultSet), "SELECT * FROM access_permissions");
        int totalBeforeMigration = dbPermissions.size();
        int totalIdentified = 0;
        log.info("found {} rows in the access permissions table before migration", totalBeforeMigration);
        // getServiceType takes the text before the first "@", so "jfxr@01abc" falls under "jfxr";
        // a service id without "@" makes substring throw and stops the migration.
        Map<String, List<DbPermission>> serviceTypeToPermissions = dbPermissions.stream()
                .collect(Collectors.groupingBy(this::getServiceType));
        // toMap throws IllegalStateException if two custom-data rows share a perm_id, so that
        // column must be unique for the migration to run.
        Map<Long, byte[]> permissionIdToCustomData = oldCustomData
                .stream().collect(Collectors.toMap(DbPermissionCustomData::getPermId
                        , DbPermissionCustomData::getCustomData));
        List<DbPermissionAction> dbPermissionActions = DbMigrationUtils.readQuery(connection,
                (resultSet) -> toPermissionAction(resultSet), "SELECT * FROM access_permission_action");
        Map<Long, List<DbPermissionAction>> permissionIdToAction = dbPermissionActions.stream()
                .collect(Collectors.groupingBy(DbPermissionAction::getPermId));
        // Migrating JFAC/JF-ACCESS
        List<DbPermission> accessPermissions = serviceTypeToPermissions.getOrDefault("jfac", new ArrayList<>());
        // getOrDefault returns the grouped list itself when "jfac" exists, so the "jf-access"
        // permissions are appended to that list.
        accessPermissions.addAll(serviceTypeToPermissions.getOrDefault("jf-access", new ArrayList<>()));
        totalIdentified += accessPermissions.size();
        log.info("converting {} access permissions", accessPermissions.size());
        // Must run before the deletion below, because it reads the actions of the access
        // permissions from the in-memory map to decide who becomes admin.
        makeAllUsersWithPermissionsAdmins(connection, accessPermissions, permissionIdToAction);
        // Skip creating new permissions for each old access permission
        deleteAndRemovePermissionsIfApply(connection, accessPermissions, p -> true);
        // migrating JFXR
        List<DbPermission> xrayPermissions = serviceTypeToPermissions.getOrDefault("jfxr", new ArrayList<>());
        totalIdentified += xrayPermissions.size();
        log.info("converting {} xray permissions", xrayPermissions.size());
        // Xray conversion creates new permissions and appends them to dbPermissions, so the later
        // display-name pass also covers them.
        migrateXrayPermissions(connection, xrayPermissions, permissionIdToCustomData, permissionIdToAction, dbPermissions);
        // migrating JFDS
        List<DbPermission> distributionPermissions = serviceTypeToPermissions.getOrDefault("jfds", new ArrayList<>());
        totalIdentified += distributionPermissions.size();
        log.info("converting {} distribution permissions", distributionPermissions.size());
        // Only distribution permissions whose name ends with one of the listed bintray-system
        // suffixes are deleted; the rest stay in the list and are converted below.
        deleteAndRemovePermissionsIfApply(connection, distributionPermissions,
                permission -> shouldDeleteDistPermissionWithName(permission.getName()));
        // These two renames run before migrateDistPermissions so that its resource-type check sees
        // the new values in memory.
        updateResourceTypeByResourceType(connection, "RELEASE_BUNDLES", "release_bundle", dbPermissions);
        updateResourceTypeByResourceType(connection, "DISTRIBUTION_SITES", "destination", dbPermissions);
        migrateDistPermissions(connection, distributionPermissions, permissionIdToCustomData, permissionIdToAction,
                dbPermissions);
        // migrating JFMC
        List<DbPermission> missionControlPermissions = serviceTypeToPermissions
                .getOrDefault("jfmc", new ArrayList<>());
        totalIdentified += missionControlPermissions.size();
        log.info("converting {} mission control permissions", missionControlPermissions.size());
        // Every mission control permission is deleted without replacement.
        deleteAndRemovePermissionsIfApply(connection, missionControlPermissions, p -> true);
        // keeping JFRT
        int artPermissionsCount = serviceTypeToPermissions.getOrDefault("jfrt", new ArrayList<>()).size();
        artPermissionsCount += serviceTypeToPermissions.getOrDefault("jf-artifactory", new ArrayList<>()).size();
        totalIdentified += artPermissionsCount;
        log.info("{} artifactory permissions unchanged", artPermissionsCount);
        // Must precede updateUniqueConstraint, since creating the unique index fails while two
        // rows share a display name and resource type.
        updateConflictingDisplayNamesInDbAndList(connection, dbPermissions);
        updateUniqueConstraint(connection);
        // Only a warning: groups with any other service-type prefix are neither counted nor
        // touched, and the migration still completes.
        if (totalBeforeMigration != totalIdentified) {
            log.warn("number of permissions before migration ({}) is different the number of identified permissions " +
                    "({}). Ignoring", totalBeforeMigration, totalIdentified);
        }
    }

    // Detects the build-info repo key by splitting each custom-data JSON text on double quotes and
    // keeping distinct tokens that start with the default key. With zero or one such token the
    // default key is used, even when that single token carries a suffix. With several, the largest
    // numeric suffix wins: tokens "artifactory-build-info", "artifactory-build-info2" and
    // "artifactory-build-info10" give suffixes "", "2" and "10", and the key becomes
    // "artifactory-build-info10". If no suffix is numeric, the suffix is empty and the default key
    // results.
    private void initBuildRepoKey(List<DbPermissionCustomData> oldCustomData) {
        // The bytes are decoded with the platform default charset here, unlike the UTF-8 decoding
        // used when the custom data is parsed as JSON.
        List<String> suspects = oldCustomData.stream().map(DbPermissionCustomData::getCustomData)
                .filter(Objects::nonNull)
                .map(String::new)
                .map(customData -> customData.split("\""))
                .flatMap(Arrays::stream)
                .filter(s -> s.startsWith(DEFAULT_BUILD_REPO_KEY))
                .distinct()
                .collect(Collectors.toList());
        if (suspects.size() <= 1) {
            log.debug("suspected repo keys as build-info repo: {}", suspects);
            buildsRepoKey = DEFAULT_BUILD_REPO_KEY;
            return;
        }
        log.info("suspected repo keys as build-info repo: {}", suspects);
        String suffix = suspects.stream().map(s -> s.substring(DEFAULT_BUILD_REPO_KEY.length()))
                .filter(StringUtils::isNotBlank).filter(StringUtils::isNumeric).map(Integer::parseInt)
                .max(Integer::compare).map(Object::toString).orElse("");
        buildsRepoKey = DEFAULT_BUILD_REPO_KEY + suffix;
        log.info("assuming build-info repo key is: {}", buildsRepoKey);
    }

    // Collects the distinct user ids that hold any action on the given access permissions and
    // makes each one an admin; group actions are ignored, and distinct() keeps one user from being
    // processed twice.
    private void makeAllUsersWithPermissionsAdmins(Connection connection, List<DbPermission> accessPermissions,
            Map<Long, List<DbPermissionAction>> permissionIdToAction) throws SQLException {
        List<Long> adminsIds = accessPermissions.stream().map(DbPermission::getId)
                .map(permissionIdToAction::get).filter(Objects::nonNull)
                .flatMap(Collection::stream).map(DbPermissionAction::getUserId)
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
        for (Long adminsId : adminsIds) {
            makeUserAdmin(connection, adminsId);
        }
    }

    // First finds every permission whose display name and resource type pair occurs more than
    // once, then regroups those permissions by display name alone. A name that clashes in one
    // resource type therefore pulls in its permissions of other resource types as well. Within
    // each name, permissions are grouped by service id, one service group keeps the name, and the
    // others are renamed, both in the database and in the list.
    private void updateConflictingDisplayNamesInDbAndList(Connection connection, List<DbPermission> dbPermissions)
            throws SQLException {
        Map<String, List<DbPermission>> conflictingPermissionsByName =
                dbPermissions.stream().collect(Collectors.groupingBy(this::pairOfDisplayNameAndResourceType))
                        .values().stream().filter(l -> l.size() > 1)
                        .flatMap(Collection::stream)
                        .collect(Collectors.groupingBy(DbPermission::getDisplayName));
        // Every display name in use, so new names can be checked against all existing names, not
        // only the clashing ones.
        Set<String> displayNames = dbPermissions.stream().map(DbPermission::getDisplayName).collect(Collectors.toSet());
        log.debug("resolving conflicts in permissions with display names: {}", conflictingPermissionsByName.keySet());
        for (Map.Entry<String, List<DbPermission>> entry : conflictingPermissionsByName.entrySet()) {
            String name = entry.getKey();
            List<DbPermission> permissions = entry.getValue();
            Collection<List<DbPermission>> groupedByServiceId =
                    permissions.stream().collect(Collectors.groupingBy(DbPermission::getServiceId)).values();
            // The group that keeps the original name is whichever the HashMap produced by
            // groupingBy iterates first, so the choice is not tied to any ordering of the
            // services.
            removeFirstElement(groupedByServiceId);
            updateDisplayNames(connection, name, groupedByServiceId, displayNames);
        }
    }

    // Gives each remaining service group the lowest unused name of the form name plus counter. For
    // "Readers" with two groups left and "Readers1" already taken, the first group gets "Readers2"
    // and the second "Readers3". The counter is not reset between groups, and every new name is
    // added to displayNames so later conflicts avoid it. All permissions of one service inside a
    // group receive the same new name.
    private void updateDisplayNames(Connection connection, String name,
            Collection<List<DbPermission>> groupedByServiceId, Set<String> displayNames) throws SQLException {
        int i = 1;
        for (List<DbPermission> sameServiceId : groupedByServiceId) {
            String updatedDisplayName = name + i++;
            while (!displayNames.add(updatedDisplayName)) {
                updatedDisplayName = name + i++;
            }
            for (DbPermission current : sameServiceId) {
                current.setDisplayName(updatedDisplayName);
                updateDisplayName(connection, current.getId(), current.getDisplayName());
            }
        }
    }

    // Removes the first list in iteration order from the map's values view, which also removes
    // that entry from the backing map; an empty collection is left unchanged.
    private void removeFirstElement(Collection<List<DbPermission>> groupedByServiceId) {
        Iterator<List<DbPermission>> iterator = groupedByServiceId.iterator();
        if (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    // Grouping key that mirrors the columns of the unique index created in updateUniqueConstraint.
    private Pair<String, String> pairOfDisplayNameAndResourceType(DbPermission dbPermission) {
        return Pair.of(dbPermission.getDisplayName(), dbPermission.getResourceType());
    }

    // Both generators share the table access_unique_ids and are told apart by the names
    // "permissions" and "permission_actions"; initialize() must complete before the first nextId()
    // call.
    private void initIdGenerator(Connection connection) throws SQLException {
        permissionsIdGenerator = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection),
                1000, "access_unique_ids", "permissions", 30);
        actionsIdGenerator = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection),
                1000, "access_unique_ids", "permission_actions", 30);
        permissionsIdGenerator.initialize();
        actionsIdGenerator.initialize();
    }

    // Matches by suffix of the internal permission name, not of the display name.
    public static boolean shouldDeleteDistPermissionWithName(String name) {
        return name.endsWith("bintray-system/service") || name.endsWith("bintray-system/bundle_permissions") ||
                name.endsWith("bintray-system/distribution");
    }

    // Deletes each matching permission from the database and removes it from the given list
    // through the iterator, so the list passed in holds only survivors afterwards; the list must
    // therefore support removal.
    private void deleteAndRemovePermissionsIfApply(Connection connection, List<DbPermission> permissions,
            Function<DbPermission, Boolean> shouldDelete) throws SQLException {
        Iterator<DbPermission> iterator = permissions.iterator();
        while (iterator.hasNext()) {
            DbPermission p = iterator.next();
            if (shouldDelete.apply(p)) {
                deletePermission(connection, p.getId());
                iterator.remove();
            }
        }
    }

    // The order matters. Policy and watch flags are read from the old actions before anything is
    // deleted. The admin permissions are renamed before copying, because new permissions take over
    // the old display name. Each xray permission is then replaced and its rows deleted. Finally
    // the in-memory list swaps the old permissions for the new ones; removeAll relies on the value
    // equality that Lombok generates.
    private void migrateXrayPermissions(Connection connection, List<DbPermission> xrayPermissions,
            Map<Long, byte[]> permissionIdToCustomData,
            Map<Long, List<DbPermissionAction>> permissionIdToAction,
            List<DbPermission> dbPermissions) throws SQLException {
        migratePolicyActionToUserGroupCustomData(connection, xrayPermissions, permissionIdToAction);
        // rename the xray admin permissions to unique names
        renameXrayAdminPermission(connection, xrayPermissions, "Admins", "old-xray-admins1");
        renameXrayAdminPermission(connection, xrayPermissions, "internal@admin", "old-xray-admins2");
        for (DbPermission xrayPermission : xrayPermissions) {
            List<DbPermissionAction> actions = permissionIdToAction.getOrDefault(xrayPermission.getId(), new ArrayList<>());
            dbPermissions.addAll(migrateXrayPermission(connection, permissionIdToCustomData, xrayPermission, actions));
            // Runs even when no replacement was created, so an xray permission with an unknown
            // resource type or empty custom data simply disappears.
            deletePermission(connection, xrayPermission.getId());
        }
        dbPermissions.removeAll(xrayPermissions);
    }

    // Switching on a String throws NullPointerException when the resource type is null.
    private List<DbPermission> migrateXrayPermission(Connection connection,
            Map<Long, byte[]> permissionIdToCustomData, DbPermission xrayPermission,
            List<DbPermissionAction> actions) throws SQLException {
        switch (xrayPermission.getResourceType()) {
            case "global":  // migrating to "repo" and "build"
                return migrateXrayGlobalPermission(connection, xrayPermission, actions);
            case "resources":  // migrating to "repo" and/or "build", depending on the xray resources
                return migrateXrayResourcePermission(connection, permissionIdToCustomData, xrayPermission, actions);
            default:
                log.error("unexpected resource type in xray permission: {}. deleting", xrayPermission);
                return new ArrayList<>();
        }
    }

    // Renames only the first xray permission with that exact display name, both in the database
    // and in the object, so the repo and build permissions copied from it carry the new name.
    private void renameXrayAdminPermission(Connection connection, List<DbPermission> xrayPermissions,
            String oldDisplayName, String newDisplayName) throws SQLException {
        Optional<DbPermission> xrayAdmin = xrayPermissions.stream()
                .filter(p -> oldDisplayName.equals(p.getDisplayName())).findFirst();
        if (xrayAdmin.isPresent()) {
            DbPermission xrayAdminPerm = xrayAdmin.get();
            xrayAdminPerm.setDisplayName(newDisplayName);
            updateDisplayName(connection, xrayAdminPerm.getId(), newDisplayName);
        }
    }

    // Turns xray policy and watch management rights into user and group custom-data flags, since
    // xrayActionToNewAction maps those actions to nothing in the new permissions.
    private void migratePolicyActionToUserGroupCustomData(Connection connection, List<DbPermission> xrayPermissions,
            Map<Long, List<DbPermissionAction>> permissionIdToAction) throws SQLException {
        List<DbPermissionAction> actions = extractXrayPolicyAdminActions(xrayPermissions, permissionIdToAction);
        List<EntityWithCustomData> usersWithCustomData = extractUsersWithCustomData(actions);
        List<EntityWithCustomData> groupsWithCustomData = extractGroupsWithCustomData(actions);
        for (EntityWithCustomData userWithCustomData : usersWithCustomData) {
            updateUserCustomData(connection, userWithCustomData);
        }
        for (EntityWithCustomData groupWithCustomData : groupsWithCustomData) {
            updateGroupCustomData(connection, groupWithCustomData);
        }
    }

    // Returns the actions of the given xray permissions whose name is manage_policies,
    // manage_watch_issues or admin; permissions without actions are skipped by the null filter.
    private static List<DbPermissionAction> extractXrayPolicyAdminActions(List<DbPermission> xrayPermissions,
            Map<Long, List<DbPermissionAction>> permissionIdToAction) {
        // 'admin' is treated like 'manage_policies'
        ImmutableList<String> relevantActions = ImmutableList.of("manage_policies", "manage_watch_issues", "admin");
        return xrayPermissions.stream().map(DbPermission::getId).map(permissionIdToAction::get)
                .filter(Objects::nonNull).flatMap(Collection::stream)
                .filter(a -> relevantActions.contains(a.getAction())).collect(Collectors.toList());
    }

    // Actions without a user id belong to groups and are left to extractGroupsWithCustomData; one
    // action can count for both when it carries both ids.
    private static List<EntityWithCustomData> extractUsersWithCustomData(List<DbPermissionAction> actions) {
        Map<Long, List<DbPermissionAction>> userIdToActions = actions.stream()
                .filter(a -> Objects.nonNull(a.getUserId()))
                .collect(Collectors.groupingBy(DbPermissionAction::getUserId));
        return toEntitiesWithCustomData(userIdToActions);
    }

    private static List<EntityWithCustomData> extractGroupsWithCustomData(List<DbPermissionAction> actions) {
        Map<Long, List<DbPermissionAction>> groupIdToActions = actions.stream()
                .filter(a -> Objects.nonNull(a.getGroupId()))
                .collect(Collectors.groupingBy(DbPermissionAction::getGroupId));
        return toEntitiesWithCustomData(groupIdToActions);
    }

    // Builds one entry per user or group id and keeps only entries with at least one flag set.
    private static List<EntityWithCustomData> toEntitiesWithCustomData(Map<Long, List<DbPermissionAction>> actionsById) {
        return actionsById.entrySet().stream()
                .map(entry -> toEntityWithCustomData(entry.getKey(), entry.getValue()))
                .filter(e -> e.isPolicyManager() || e.isWatchManager())
                .collect(Collectors.toList());
    }

    // A user with actions view_component and manage_policies becomes a policy manager but not a
    // watch manager; an admin action sets both flags.
    private static EntityWithCustomData toEntityWithCustomData(Long entityId,
            List<DbPermissionAction> actions) {
        boolean isPolicyManager = actions.stream().map(DbPermissionAction::getAction)
                .anyMatch(AbstractV4_0__UpdatePermissionCustomData::isPolicyManageAction);
        boolean isWatchManager = actions.stream().map(DbPermissionAction::getAction)
                .anyMatch(AbstractV4_0__UpdatePermissionCustomData::isWatchManageAction);
        // the policy manager and watch manager flags are derived from the actions
        return new EntityWithCustomData.EntityWithCustomDataBuilder()
                .id(entityId)
                .policyManager(isPolicyManager)
                .watchManager(isWatchManager)
                .build();
    }

    // Each flag becomes a separate row in access_users_custom_data with the value "true".
    private void updateUserCustomData(Connection connection,
            EntityWithCustomData userWithCustomData) throws SQLException {
        if (userWithCustomData.isPolicyManager()) {
            addUserCustomData(connection, userWithCustomData.getId(), "policy_manager");
        }
        if (userWithCustomData.isWatchManager()) {
            addUserCustomData(connection, userWithCustomData.getId(), "watch_manager");
        }
    }

    // Same as updateUserCustomData but for access_groups_custom_data, which has no prop_sensitive
    // column.
    private void updateGroupCustomData(Connection connection,
            EntityWithCustomData groupWithCustomData) throws SQLException {
        if (groupWithCustomData.isPolicyManager()) {
            addGroupCustomData(connection, groupWithCustomData.getId(), "policy_manager");
        }
        if (groupWithCustomData.isWatchManager()) {
            addGroupCustomData(connection, groupWithCustomData.getId(), "watch_manager");
        }
    }

    // Admin implies watch management, so both flags are set for admins.
    public static boolean isWatchManageAction(String action) {
        return isAdminAction(action) || "manage_watch_issues".equals(action);
    }

    public static boolean isPolicyManageAction(String action) {
        return isAdminAction(action) || "manage_policies".equals(action);
    }

    public static boolean isAdminAction(String action) {
        return "admin".equals(action);
    }

    // A global xray permission becomes two permissions with the same display name and actions: a
    // repo permission on "ANY" and a build permission on the detected build-info repo.
    private List<DbPermission> migrateXrayGlobalPermission(Connection connection, DbPermission xrayPermission,
            List<DbPermissionAction> actions) throws SQLException {
        return List.of(createFullPermission(connection, xrayPermission, "repo", actions
                        , defaultPermissionCustomData),
                createFullPermission(connection, xrayPermission, "build"
                        , actions, defaultBuildPermissionCustomData)
        );
    }

    // The old JSON decides what is created: a repo permission when a "repositories" field exists
    // and a build permission when a "builds" field exists. Missing custom data is treated as "{}",
    // which yields an empty list. Presence alone counts, so an empty array still creates a
    // permission with an empty include pattern or repo key list.
    private List<DbPermission> migrateXrayResourcePermission(Connection connection,
            Map<Long, byte[]> permissionIdToCustomData, DbPermission xrayPermission,
            List<DbPermissionAction> actions) throws SQLException {
        byte[] oldCustomData = permissionIdToCustomData.getOrDefault(xrayPermission.getId(), "{}".getBytes());
        JsonNode customDataJsonTree = jsonUtils.readTree(new String(oldCustomData, StandardCharsets.UTF_8));
        JsonNode repositories = customDataJsonTree.get("repositories");
        List<DbPermission> permissions = new ArrayList<>();
        if (repositories != null) {
            PermissionCustomData newPermissionCustomData =
                    customDataFromXrayRepoCustomData(repositories);
            permissions.add(createFullPermission(connection, xrayPermission, "repo"
                    , actions, newPermissionCustomData));
        }
        JsonNode builds = customDataJsonTree.get("builds");
        if (builds != null) {
            PermissionCustomData newPermissionCustomData =
                    customDataFromXrayBuildCustomData(builds, buildsRepoKey);
            permissions.add(createFullPermission(connection, xrayPermission, "build"
                    , actions, newPermissionCustomData));
        }
        return permissions;
    }

    // xrayCustomData "builds": [{
    //      "name": "artifactory::LikeB*/**"
    // }]
    public static PermissionCustomData customDataFromXrayBuildCustomData(JsonNode builds, String buildsRepoKey) {
        List<String> includePatterns = new ArrayList<>();
        builds.forEach(build -> {
            String buildNameWithArtPrefix = build.get("name").asText();
            String buildName = buildNameWithArtPrefix.substring(buildNameWithArtPrefix.indexOf("::") + 2);
            includePatterns.add(buildName + "/**");
        });
        return PermissionCustomData.builder()
                .excludePattern("")
                .includePattern(String.join(",", includePatterns))
                .updatedBy("access-migration")
                .repoKeys(Collections.singletonList(buildsRepoKey))
                .build();
    }

    // xrayCustomData: "repositories": [{
    //      "name": "artifactory::my-repo",
    //      "include": "**",
    //      "exclude": ""
    // }]
    public static PermissionCustomData customDataFromXrayRepoCustomData(JsonNode repositories) {
        List<String> repoKeys = new ArrayList<>();
        repositories.forEach(artRepo -> {
            String repoNameWithArtPrefix = artRepo.get("name").asText();
            String repoName = repoNameWithArtPrefix.substring(repoNameWithArtPrefix.indexOf("::") + 2);
            repoKeys.add(repoName);
        });
        return PermissionCustomData.builder()
                .excludePattern("")
                .includePattern("**")
                .updatedBy("access-migration")
                .repoKeys(repoKeys)
                .build();
    }

    // The name set is a snapshot of every display name in dbPermissions, extended as distribution
    // permissions are renamed, so two renamed permissions cannot end up with the same name.
    // Actions are converted for every distribution permission; custom data only for release-bundle
    // ones, matched against the resource types rewritten earlier in migrate().
    private void migrateDistPermissions(Connection connection,
            List<DbPermission> distributionPermissions,
            Map<Long, byte[]> permissionIdToCustomData,
            Map<Long, List<DbPermissionAction>> permissionIdToAction,
            List<DbPermission> dbPermissions) throws SQLException {
        Set<String> names = dbPermissions.stream()
                .map(DbPermission::getDisplayName).collect(Collectors.toSet());
        for (DbPermission distPermission : distributionPermissions) {
            long permissionId = distPermission.getId();
            migrateDistributionActions(connection, permissionIdToAction, permissionId);
            if (ResourceType.RELEASE_BUNDLE.getKey().equals(distPermission.getResourceType())) {
                migrateDistributionCustomData(connection, permissionIdToCustomData,
                        permissionId);
            }
            migrateDistributionDisplayName(connection, names, distPermission, permissionId);
        }
    }

    // Writes the new name to the database and to the object, and records it in the shared set so
    // later conversions treat it as taken.
    private void migrateDistributionDisplayName(Connection connection,
            Set<String> allPermissionsNames,
            DbPermission distPermission, long permissionId) throws SQLException {
        String displayName = distPermission.getDisplayName();
        Optional<String> converted = convertDistributionDisplayNameIfNeeded(allPermissionsNames, displayName);
        // if display name was changed
        if (converted.isPresent()) {
            String newName = converted.get();
            updateDisplayName(connection, permissionId, newName);
            distPermission.setDisplayName(newName);
            allPermissionsNames.add(newName);
        }
    }

    // Splitting "jfds@x:bintray-system/readers" on ":bintray-system/" gives "jfds@x" and
    // "readers", and "readers" is the base of the new name. A name without the separator, with it
    // twice, or ending right after it (split drops trailing empty strings) does not give exactly
    // two parts and stays unchanged.
    public static Optional<String> convertDistributionDisplayNameIfNeeded(Set<String> allNames, String oldName) {
        String[] parts = oldName.split(":bintray-system/");
        // this is not a name to convert
        if (parts.length != 2)
            return Optional.empty();
        // return the second one and append index at the end to avoid duplications
        return Optional.of(appendIndexIfConflicting(allNames, parts[1]));
    }

    // Tries suffixes 1, 2, … until one is free: with "readers" and "readers1" taken, the result is
    // "readers2". A name that is not taken is returned as is. The set is not modified here;
    // callers add the result.
    private static String appendIndexIfConflicting(Set<String> allPermissionsNames, String displayName) {
        if (allPermissionsNames.contains(displayName)) {
            int i = 1;
            while (allPermissionsNames.contains(displayName + i)) {
                i++;
            }
            displayName = displayName + i;
        }
        return displayName;
    }

    private void migrateDistributionCustomData(Connection connection,
            Map<Long, byte[]> permissionIdToCustomData, long permissionId) throws SQLException {
        byte[] oldCustomData = permissionIdToCustomData.getOrDefault(permissionId, "{}".getBytes());
        JsonNode customDataJsonTree = jsonUtils.readTree(new String(oldCustomData, StandardCharsets.UTF_8));
        JsonNode releaseBundles = customDataJsonTree.get("releaseBundles");
        List<String> releaseBundlesPatters = new ArrayList<>();
        if (releaseBundles != null) {
            releaseBundles.forEach(releaseBundle -> releaseBundlesPatters.add(releaseBundle.asText() + "/**"));
        }
        PermissionCustomData permissionCustomData =
                PermissionCustomData.builder()
                        .includePattern(String.join(",", releaseBundlesPatters))
                        .repoKeys(Collections.singletonList(DEFAULT_RELEASE_BUNDLE_REPO_KEY))
                        .build();
        DbPermissionCustomData dbPermissionCustomData = DbPermissionCustomData.builder()
                .permId(permissionId)
                .customData(permissionCustomData.toJson().getBytes())
                .build();
        updateCustomData(connection, dbPermissionCustomData);
    }

    // Replaces each old action row with the rows for its expanded letters. The new actions go into
    // a HashSet before they get ids, so identical rows collapse. A user with "w" and "d" gets {r,
    // w} and {r, d}, which becomes three rows r, w and d. Unknown letters lose their old row and
    // get no new one. The map entry is replaced afterwards so it reflects the new rows.
    private void migrateDistributionActions(Connection connection,
            Map<Long, List<DbPermissionAction>> permissionIdToAction,
            long permissionId) throws SQLException {

        List<DbPermissionAction> actions = permissionIdToAction.getOrDefault(permissionId, new ArrayList<>());
        Set<DbPermissionAction> newActions = new HashSet<>();
        for (DbPermissionAction action : actions) {
            // The old row is deleted even when its letter cannot be mapped.
            deleteActionByActionId(connection, action.actionId);
            ImmutableList<String> copyFrom = toNewDistributionActions(action.action);
            if (copyFrom == null)
                continue;
            newActions.addAll(copyFrom.stream()
                    .map(distAction -> DbPermissionAction.builder()
                            .permId(permissionId)
                            .userId(action.getUserId())
                            .groupId(action.getGroupId())
                            .action(distAction)
                            .build())
                    .collect(Collectors.toList()));
        }
        for (DbPermissionAction newAction : newActions) {
            // Ids are assigned only after deduplication; assigning them earlier would make
            // otherwise equal actions differ and insert duplicate rows.
            newAction.setActionId(actionsIdGenerator.nextId());
            createAction(connection, newAction);
        }
        permissionIdToAction.put(permissionId, new ArrayList<>(newActions));
    }

    // Returns null for unknown letters, which migrateDistributionActions skips; "a" expands to all
    // four of r, w, x and d.
    public static ImmutableList<String> toNewDistributionActions(String action) {
        switch (action) {
            case "a":
                return distributionAdminActions;
            case "w":
                return distributionWriteActions;
            case "d":
                return distributionDeleteActions;
            case "x":
                return distributionDistributeActions;
            case "r":
                return distributionReadActions;
            default:
                log.warn("failed to parse distribution action '{}', ignoring", action);
                return null;
        }
    }

    // Creates a permission that copies the old display name and service id under a fresh id, a
    // generated name and the given resource type. The permission row is inserted first, then its
    // custom data, then its actions, since the later rows refer to its id. Old xray actions are
    // translated and dropped when they map to null, and the set collapses duplicates:
    // view_component and view_watch_issues for the same user both map to "r" and give a single
    // row.
    private DbPermission createFullPermission(Connection connection, DbPermission permission,
            String resourceType, List<DbPermissionAction> actions,
            PermissionCustomData permissionCustomData)
            throws SQLException {
        long permId = permissionsIdGenerator.nextId();
        DbPermission dbPermission = DbPermission.builder()
                .id(permId)
                .name(generatePermissionName(permission.getServiceId()))
                .displayName(permission.getDisplayName())
                .serviceId(permission.getServiceId())
                .resourceType(resourceType)
                .build();
        createPermission(connection, dbPermission);
        createCustomData(connection, DbPermissionCustomData.builder()
                .permId(permId)
                .customData(permissionCustomData.toJson().getBytes())
                .build());

        Set<DbPermissionAction> newActions = actions.stream()
                .map(action -> DbPermissionAction.builder()
                        .permId(permId)
                        .userId(action.getUserId())
                        .groupId(action.getGroupId())
                        .action(xrayActionToNewAction(action.getAction()))
                        .build())
                .filter(action -> action.getAction() != null)
                .collect(Collectors.toSet());
        for (DbPermissionAction action : newActions) {
            action.setActionId(actionsIdGenerator.nextId());
            createAction(connection, action);
        }
        return dbPermission;
    }

    // Returns null both for actions handled as user or group flags and for unknown actions;
    // createFullPermission filters those nulls out, and a null argument makes the switch throw.
    public static String xrayActionToNewAction(String xrayAction) {
        // handling 'admin' and 'manage_policies' in a different flow
        switch (xrayAction) {
            case "view_watch_issues":
            case "view_component":
                return "r";
            case "manage_component":
                return "mxm";
            case "view_reports":
            case "manage_policies":
            case "manage_watch_issues":
            case "admin":
                return null;
            default:
                log.warn("failed to parse xray action '{}', ignoring", xrayAction);
                return null;
        }
    }

    // Produces names like "jfxr@abc:" followed by a random UUID; the UUID keeps new names from
    // colliding.
    public static String generatePermissionName(String serviceId) {
        return serviceId + ":" + UUID.randomUUID().toString();
    }

    // Dropping and recreating the index extends the uniqueness rule to the display_name and
    // resource_type pair; it has to run after all renames, or the creation fails on duplicates.
    private void updateUniqueConstraint(Connection connection) throws SQLException {
        DbMigrationUtils.executeUpdate(connection, getDropAccessPermDisplayNameIndexStatement());
        DbMigrationUtils.executeUpdate(connection, "CREATE UNIQUE INDEX access_perm_disp_name_constr" +
                " ON access_permissions (display_name, resource_type)");
    }

    // Subclasses can override this to supply a different statement for dropping the index.
    protected String getDropAccessPermDisplayNameIndexStatement() {
        return "DROP INDEX access_perm_disp_name_constr";
    }

    private void createPermission(Connection connection, DbPermission permission) throws SQLException {
        log.debug("creating permission with id: {}", permission.getId());
        // created and modified get the same timestamp, taken once.
        long now = ClockUtils.epochMillis();
        String sql = "INSERT INTO access_permissions (perm_id, perm_name, display_name, service_id" +
                ", resource_type, created, modified) VALUES (?, ?, ?, ?, ?, ?, ?)";
        DbMigrationUtils.executeUpdate(connection, sql, permission.getId(), permission.getName(),
                permission.getDisplayName(), permission.getServiceId(), permission.getResourceType(),
                now, now);
    }

    private void createAction(Connection connection, DbPermissionAction action) throws SQLException {
        log.debug("creating permission action for permission id: {}, user id: {}, group id: {}", action.getPermId(),
                action.getUserId(), action.getGroupId());
        String sql = "INSERT INTO access_permission_action (action_id, perm_id, user_id, group_id, action" +
                ") VALUES (?, ?, ?, ?, ?)";
        DbMigrationUtils.executeUpdate(connection, sql, action.getActionId(), action.getPermId(),
                action.getUserId(), action.getGroupId(), action.getAction());
    }

    private void createCustomData(Connection connection, DbPermissionCustomData customData) throws SQLException {
        log.debug("creating custom data for permission id: {}", customData.getPermId());
        String sql = "INSERT INTO access_permissions_custom_data (perm_id, data) VALUES (?, ?)";
        DbMigrationUtils.executeUpdate(connection, sql, customData.getPermId(), customData.getCustomData());
    }

    private void updateCustomData(Connection connection, DbPermissionCustomData customData) throws SQLException {
        log.debug("updating custom data for permission id: {}", customData.getPermId());
        String sql = "UPDATE access_permissions_custom_data SET data = ? WHERE perm_id = ?";
        DbMigrationUtils.executeUpdate(connection, sql, customData.getCustomData(), customData.getPermId());
    }

    // Custom data and action rows are deleted before the permission row, so no row is left
    // referring to a perm_id that no longer exists.
    private void deletePermission(Connection connection, long permId) throws SQLException {
        log.debug("deleting permission with id: {}", permId);
        DbMigrationUtils.executeUpdate(connection,
                "DELETE FROM access_permissions_custom_data WHERE perm_id = ?", permId);
        DbMigrationUtils.executeUpdate(connection,
                "DELETE FROM access_permission_action WHERE perm_id = ?", permId);
        DbMigrationUtils.executeUpdate(connection,
                "DELETE FROM access_permissions WHERE perm_id = ?", permId);
    }

    private void deleteActionByActionId(Connection connection, long actionId) throws SQLException {
        DbMigrationUtils.executeUpdate(connection,
                "DELETE FROM access_permission_action WHERE action_id = ?", actionId);
    }

    private void updateDisplayName(Connection connection, long permId, String displayName) throws SQLException {
        log.debug("updating display name of permission with id: {} to : {}", permId, displayName);
        String sql = "UPDATE access_permissions SET display_name = ? WHERE perm_id = ?";
        DbMigrationUtils.executeUpdate(connection, sql, displayName, permId);
    }

    // Updates both the table and the in-memory list, so later steps that read resource types from
    // dbPermissions see the new value.
    private void updateResourceTypeByResourceType(Connection connection, String oldResourceType, String newResourceType,
            List<DbPermission> dbPermissions) throws SQLException {
        log.debug("updating all permissions with resource type: {} to resource type: {}", oldResourceType,
                newResourceType);
        String sql = "UPDATE access_permissions SET resource_type = ? WHERE resource_type = ?";
        DbMigrationUtils.executeUpdate(connection, sql, newResourceType, oldResourceType);
        dbPermissions.stream().filter(dbPermission -> dbPermission.getResourceType().equals(oldResourceType))
                .forEach(dbPermission -> dbPermission.setResourceType(newResourceType));
    }

    // Adds artifactory_admin and updatable_profile, both with the value "true", only when the user
    // has no artifactory_admin row yet, whatever that row's value; otherwise nothing is written,
    // which avoids a duplicate property row.
    private void makeUserAdmin(Connection connection, Long userId) throws SQLException {
        String isAdminSql = "SELECT * FROM access_users_custom_data WHERE user_id = ?" +
                " AND prop_key = 'artifactory_admin'";
        List<Map<String, Object>> currentIsAdmin = DbMigrationUtils.readQuery(connection, isAdminSql, userId);
        if (CollectionUtils.isEmpty(currentIsAdmin)) {
            addUserCustomData(connection, userId, "artifactory_admin");
            addUserCustomData(connection, userId, "updatable_profile");
        }
    }

    private void addUserCustomData(Connection connection, Long userId, String propKey) throws SQLException {
        String addPropSql = "INSERT INTO access_users_custom_data (user_id, prop_key, prop_value, prop_sensitive" +
                ") VALUES (?, ?, ?, ?)";
        // Properties are stored as the string "true" and marked not sensitive, with the boolean
        // stored as a byte through DaoUtils.
        DbMigrationUtils.executeUpdate(connection, addPropSql, userId, propKey, "true",
                DaoUtils.booleanAsByte(false));
    }

    private void addGroupCustomData(Connection connection, Long groupId, String propKey) throws SQLException {
        String addPropSql = "INSERT INTO access_groups_custom_data (group_id, prop_key, prop_value) " +
                "VALUES (?, ?, ?)";
        DbMigrationUtils.executeUpdate(connection, addPropSql, groupId, propKey, "true");
    }

    private String getServiceType(DbPermission p) {
        return p.getServiceId().substring(0, p.getServiceId().indexOf("@"));
    }

    private DbPermission toDbPermission(ResultSet resultSet) throws SQLException {
        return DbPermission.builder()
                .id(resultSet.getLong("perm_id"))
                .name(resultSet.getString("perm_name"))
                .displayName(resultSet.getString("display_name"))
                .serviceId(resultSet.getString("service_id"))
                .resourceType(resultSet.getString("resource_type"))
                .build();
    }

    private DbPermissionCustomData toOldDbPermissionCustomData(ResultSet resultSet) throws SQLException {
        return DbPermissionCustomData.builder()
                .permId(resultSet.getLong("perm_id"))
                .customData(resultSet.getBytes("data"))
                .build();
    }

    // user_id and group_id are read as nullable Longs, since an action belongs to a user, a group,
    // or both.
    private DbPermissionAction toPermissionAction(ResultSet resultSet) throws SQLException {
        return DbPermissionAction.builder()
                .actionId(resultSet.getLong("action_id"))
                .permId(resultSet.getLong("perm_id"))
                .action(resultSet.getString("action"))
                .userId(DaoUtils.getLongOrNull(resultSet, "user_id"))
                .groupId(DaoUtils.getLongOrNull(resultSet, "group_id"))
                .build();
    }

    // Lombok's equals covers all fields, which dbPermissions.removeAll relies on when removing
    // replaced xray permissions.
    @Data
    @Builder
    private static class DbPermission {
        private long id;
        private String name;
        private String displayName;
        private String serviceId;
        private String resourceType;
    }

    // Value equality over all fields, including actionId, is what lets the HashSets in the action
    // conversions collapse duplicates before ids are assigned.
    @Data
    @Builder
    public static class DbPermissionAction {
        private long actionId;
        private long permId;
        private String action;
        private Long userId;
        private Long groupId;
    }

    @Data
    @Builder
    private static class DbPermissionCustomData {
        private long permId;
        private byte[] customData;
    }

    @Data
    @AllArgsConstructor()
    @NoArgsConstructor()
    @Builder
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class PermissionCustomData {
        private static JsonUtils jsonUtils = JsonUtils.getInstance();

        private String updatedBy;
        private List<String> repoKeys = new LinkedList<>();
        private String excludePattern;
        private String includePattern;

        public String toJson() {
            return jsonUtils.valueToString(this);
        }
    }

    @Data
    @Builder
    public static class EntityWithCustomData {
        private long id;
        private boolean policyManager;
        private boolean watchManager;
    }
}
