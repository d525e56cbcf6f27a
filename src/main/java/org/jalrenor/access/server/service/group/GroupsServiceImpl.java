/*
 * Manages access groups: creating, looking up, replacing, upserting and deleting them, and adding
 * or removing their member users. Most public entry points first assert a caller role through the
 * authorization or project-admin services, then delegate to a variant that performs no such check
 * and that other callers can use directly. Every group mutation goes through group storage and is
 * then announced by publishing SecurityChanges events whose diffs come from the shared
 * diffFunctions, with the audit helper's empty group standing for the missing side of an add or
 * delete. Membership changes read the affected users before and after the storage call and pass
 * both snapshots to ChangeNotificationUtils, so user-level changes are published too.
 */
package org.jalrenor.access.server.service.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.audit.security.AuditLogHelperService;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.GroupNotFoundException;
import org.jalrenor.access.server.exception.UserNotFoundException;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.DiffFunctionsImpl;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.GroupWithPermissions;
import org.jalrenor.access.server.model.GroupsWithPermissions;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.db.PermissionStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.access.server.service.user.ChangeNotificationUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.CollectionsUtils;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffMerger;
import org.jalrenor.common.validator.NameValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class GroupsServiceImpl implements GroupsService {
    private static final String INVALID_INPUT_NAME_CANNOT_BE_EMPTY_MSG = "invalid input, name cannot be empty";
    private static final String GROUP_NOT_FOUND_MSG = "Group not found";

    private static final Logger log = LoggerFactory.getLogger(GroupsServiceImpl.class);
    /**
     * Page size used by the search methods whenever the caller passes a limit of zero or less.
     */
    private static final long SEARCH_DEFAULT_LIMIT = 15L;
    public static final String INVALID_INPUT_GROUP_NAME_CANNOT_BE_EMPTY_MSG = "invalid input, group name cannot be empty";
    // Maximum number of users not found that will be written to the log file.
    private static final int usersNotInDbLogLimit = 50;

    private final GroupStorageService groupStorageService;
    private final UserStorageService userStorageService;
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final PermissionStorageService permissionStorageService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * One diff engine serves two purposes: getDiffs uses it for group diffs, and it is passed to
     * ChangeNotificationUtils for user diffs. It is constructed here rather than injected.
     */
    private final DiffFunctions diffFunctions = new DiffFunctionsImpl();
    private final AuditLogHelperService auditLogHelperService;
    /**
     * Used only by replaceWithMembers, to turn one ReplaceGroupSpec into a group attribute spec
     * and a membership change spec.
     */
    private final SpecGroupMapper specGroupMapper;

    @Autowired
    public GroupsServiceImpl(GroupStorageService groupStorageService,
                             UserStorageService userStorageService,
                             AuthorizationService authorizationService,
                             AuthenticationService authenticationService,
                             ProjectAdminAuthenticator projectAdminAuthenticator,
                             ApplicationEventPublisher eventPublisher,
                             AuditLogHelperService auditLogHelperService,
                             PermissionStorageService permissionStorageService,
                             SpecGroupMapper specGroupMapper) {
        this.groupStorageService = groupStorageService;
        this.userStorageService = userStorageService;
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
        this.permissionStorageService = permissionStorageService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.eventPublisher = eventPublisher;
        this.auditLogHelperService = auditLogHelperService;
        this.specGroupMapper = specGroupMapper;
    }

    /**
     * Service-admin only; validation, storage and the add notification all happen in
     * createAnonymous.
     */
    public Group create(GroupSpec groupSpec) {
        log.trace("Create group, name={}, logged in={}", groupSpec.getName(), getLoggedInName());
        authorizationService.assertServiceAdmin();

        return createAnonymous(groupSpec);
    }

    /**
     * Loads and checks every requested user before the group is created, so an unknown user ends
     * the call with UserNotFoundException and nothing is stored. A null or empty set creates the
     * group with no members. Any blank entry is rejected first by validateUsernames. Unlike
     * create, this method asserts no role.
     */
    public Group createGroupWithUsers(GroupSpec groupSpec, Set<String> usernames) {
        log.trace("Create group, name={}, logged in={}", groupSpec.getName(), getLoggedInName());
        validateUsernames(usernames);

        List<User> usersToAdd = Collections.emptyList();
        if (isValidUsersSet(usernames)) {
            usersToAdd = userStorageService.findUsersByUsernames(usernames.stream()
                    .filter(StringUtils::isNotBlank).collect(Collectors.toSet()));

            // This is a count check. For example, three requested names with two users found
            // throws, whichever name is missing.
            validateAllUsersExists(usernames, usersToAdd);
        }

        Group createdGroup = createAnonymous(groupSpec);

        if (isValidUsersSet(usernames)) {
            groupStorageService.addUsersToGroup(createdGroup, usersToAdd);

            // Users are read again after the storage call, so the before and after lists given to
            // notifyOnUsersChanges differ by the new membership.
            List<User> updatedUsers = userStorageService.findUsersByUsernames(usersToAdd.stream()
                    .map(User::getUsername).toList());

            ChangeNotificationUtils.notifyOnUsersChanges(eventPublisher, diffFunctions, usersToAdd, updatedUsers);
        }

        return createdGroup;
    }

    /**
     * Returns true only for a non-null, non-empty set with at least one non-blank name. For
     * example, {"", " "} gives false and {"u1", ""} gives true.
     */
    private boolean isValidUsersSet(Set<String> usernames) {
        return Objects.nonNull(usernames) && !usernames.isEmpty() && !usernames.stream().allMatch(Strings::isBlank);
    }

    private void validateAllUsersExists(Set<String> usernamesToAdd,
                                        List<User> existingUsers) {
        if (usernamesToAdd.size() > existingUsers.size()) {
            throw new UserNotFoundException("Could not fetch all requested users");
        }
    }

    /**
     * A null set passes. A single blank entry rejects the whole set, before any storage call is
     * made.
     */
    private void validateUsernames(Set<String> userNames) {
        if (Objects.nonNull(userNames) && userNames.stream().anyMatch(String::isBlank)) {
            throw new IllegalArgumentException("Username cannot contain empty or null values");
        }
    }

    /**
     * Validates the spec and builds the group, stores it, and publishes an add change diffed from
     * the empty group to the stored result. No role is asserted.
     */
    @Override
    public Group createAnonymous(GroupSpec groupSpec) {
        Group group = convertToNewGroup(groupSpec);

        Group newGroup = groupStorageService.createGroup(group);
        notifyOnChange(auditLogHelperService.getEmptyGroup(), newGroup, SecurityChangeType.add);

        return newGroup;
    }

    private Group convertToNewGroup(GroupSpec groupSpec) {
        // Any message returned by NameValidator is rethrown as IllegalArgumentException.
        NameValidator.validate(groupSpec.getName()).ifPresent(errorMsg -> {
            throw new IllegalArgumentException(errorMsg);
        });
        // A name such as " g1" is rejected rather than trimmed, so a stored group name never
        // carries outer whitespace.
        if (!groupSpec.getName().equals(groupSpec.getName().trim())) {
            throw new IllegalArgumentException("Group name cannot have leading or trailing whitespaces");
        }

        // The existence check uses the exact name. Groups whose names differ only in case are not
        // caught here.
        Optional<Group> groupByName = groupStorageService.findGroupByName(groupSpec.getName());
        if (groupByName.isPresent()) {
            throw new AlreadyExistsException("Group already exists");
        }

        return GroupImpl.builder()
                .name(groupSpec.getName().trim())
                .description(groupSpec.getDescription())
                .autoJoin(groupSpec.isAutoJoin())
                .realm(groupSpec.getRealm() == null ? Realm.INTERNAL : groupSpec.getRealm())
                .realmAttributes(groupSpec.getRealmAttributes())
                .customData(CustomDataImpl.buildFromMapOfStrings(groupSpec.getCustomData()).build())
                .externalId(groupSpec.getExternalId())
                .build();
    }

    /**
     * Service-admin wrapper around findByNameAnonymous.
     */
    public Group findByName(String name) {
        log.trace("Find group, name={}, logged in={}", name, getLoggedInName());
        authorizationService.assertServiceAdmin();

        return findByNameAnonymous(name);
    }

    @Override
    public Group findByNameAnonymous(String name) {
        // A blank name fails before storage is queried.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException(INVALID_INPUT_NAME_CANNOT_BE_EMPTY_MSG);
        }

        Optional<Group> groupByName = groupStorageService.findGroupByName(name);
        // A missing group is reported as GroupNotFoundException, so this method never returns null
        // or an empty result.
        if (groupByName.isEmpty()) {
            throw new GroupNotFoundException(GROUP_NOT_FOUND_MSG);
        }

        return groupByName.get();
    }

    /**
     * May return several groups whose names differ only in case. An empty match throws instead of
     * returning an empty list.
     */
    @Override
    public List<Group> findByCaseInsensitiveNameAnonymous(String name) {
        List<Group> groupsByCaseInsensitiveName = findGroupByCaseInsensitiveName(name);
        if (groupsByCaseInsensitiveName.isEmpty()) {
            throw new GroupNotFoundException(GROUP_NOT_FOUND_MSG);
        }

        return groupsByCaseInsensitiveName;
    }

    /**
     * Returns false instead of throwing on no match. A blank name still throws
     * IllegalArgumentException, from findGroupByCaseInsensitiveName.
     */
    @Override
    public boolean isExistIgnoredCase(String groupName) {
        List<Group> groupByName = findGroupByCaseInsensitiveName(groupName);
        return !groupByName.isEmpty();
    }

    /**
     * The blank check runs before the empty check. An empty list returns true without a storage
     * call. Otherwise the result is true only when storage returns as many groups as names were
     * asked for. No role is asserted.
     */
    public boolean allExist(List<String> groupNames) {
        if (groupNames.stream().anyMatch(StringUtils::isBlank)) {
            throw new IllegalArgumentException(INVALID_INPUT_NAME_CANNOT_BE_EMPTY_MSG);
        }
        if (groupNames.isEmpty()) {
            return true;
        }

        List<Group> groups = groupStorageService.findGroupsByNames(groupNames);

        return groups.size() == groupNames.size();
    }

    /**
     * Open to any project admin allowed to manage members, not only to service admins.
     */
    public GroupsWithPermissions findByNamePattern(String pattern, boolean descendingOrder, String cursor, long limit, boolean fetchGroupsPermissions) {
        projectAdminAuthenticator.assertAnyProjectAdminWithManageMembers();
        return findByNamePatterAnonymous(pattern, descendingOrder, cursor, limit, fetchGroupsPermissions);
    }

    /**
     * With the only-admin filter, the method first collects ids of groups whose custom data marks
     * them as admin. It narrows the filter to those ids and passes 0 as the storage limit in place
     * of the resolved one. No matching id gives an empty result and empty cursor without a second
     * query.
     */
    public GroupsWithPermissions findByFilter(GroupsFilterSpec filter, boolean descendingOrder, String cursor, long limit, boolean fetchGroupsPermissions) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        // For example, a limit of 0 or -5 becomes 15, and a limit of 40 stays 40.
        long limitResult = limit > 0 ? limit : SEARCH_DEFAULT_LIMIT;

        if (filter.isOnlyAdmin()) {
            List<Long> adminGroupIds = groupStorageService.findGroupIdsByCustomData(Map.of("artifactory_admin", "true"), true);
            if (adminGroupIds.isEmpty()) {
                return GroupsWithPermissions.builder()
                        .cursor("")
                        .groups(Collections.emptyList())
                        .build();
            }
            // The rebuilt filter keeps the only-admin flag, so the limit chosen on the next line
            // is still 0.
            filter = filter.toBuilder().ids(adminGroupIds).build();
        }
        List<Group> groups = groupStorageService.findGroupsByFilter(filter, descendingOrder, cursor, filter.isOnlyAdmin() ? 0 : limitResult);

        return getGroupsWithPermissionsAnonymous(fetchGroupsPermissions, groups);
    }

    /**
     * Same limit fallback as findByFilter, but no role is asserted.
     */
    public GroupsWithPermissions findByNamePatterAnonymous(String pattern, boolean descendingOrder, String cursor, long limit, boolean fetchGroupsPermissions) {
        log.trace("Find group, pattern={}, descending={}, cursor={}, limit={}, logged in={}", pattern, descendingOrder, cursor, limit, getLoggedInName());

        List<Group> groups = groupStorageService.findGroupsByNamePattern(pattern, descendingOrder, cursor, limit > 0 ? limit : SEARCH_DEFAULT_LIMIT);

        return getGroupsWithPermissionsAnonymous(fetchGroupsPermissions, groups);
    }

    /**
     * The next-page cursor is the name of the last group in the list, in the order storage
     * returned. An empty list gives an empty cursor and skips the permission lookup.
     */
    private GroupsWithPermissions getGroupsWithPermissionsAnonymous(boolean fetchGroupsPermissions, List<Group> groups) {
        if (groups.isEmpty()) {
            return GroupsWithPermissions.builder()
                    .cursor("")
                    .groups(Collections.emptyList())
                    .build();
        }
        List<GroupWithPermissions> groupsWithPermsList;
        if (fetchGroupsPermissions) {
            // A group that no fetched permission names is missing from the map, so get returns
            // null and toGroupWithPermissions turns that into an empty list.
            Map<String, List<Permission>> permissionsByGroupName = getPermissionsByGroupName(groups);
            groupsWithPermsList = groups.stream()
                    .map(group -> toGroupWithPermissions(group, permissionsByGroupName.get(group.getName())))
                    .toList();
        } else {
            // Without permission fetching, every entry carries an empty permission list.
            groupsWithPermsList = groups.stream()
                    .map(group -> toGroupWithPermissions(group, null))
                    .toList();
        }
        return GroupsWithPermissions.builder()
                .groups(groupsWithPermsList)
                .cursor(groups.isEmpty() ? "" : groups.get(groups.size() - 1).getName())
                .build();
    }

    /**
     * Makes one storage query for all the groups, then indexes the permissions by every group name
     * found in any resource's action groups. For example, if P1 names a and b and P2 names b, the
     * result is a→[P1] and b→[P1, P2]. Keys can include groups outside the requested list. Each
     * distinct name rescans all permissions, so the work grows with names times permissions.
     */
    private Map<String, List<Permission>> getPermissionsByGroupName(List<Group> groups) {
        List<String> groupNames = groups.stream().map(Group::getName).toList();
        Collection<Permission> permissions = permissionStorageService.findPermissionsByGroupNames(new HashSet<>(groupNames));
        return permissions.stream()
                .flatMap(permission -> permission.getResources().values().stream()
                        .flatMap(resource -> resource.getActions().getGroups().keySet().stream())
                )
                .distinct()
                .collect(Collectors.toMap(
                        group -> group,
                        group -> permissions.stream()
                                .filter(permission -> permission.getResources().values().stream()
                                        .anyMatch(resource -> resource.getActions().getGroups().containsKey(group))
                                )
                                .toList()
                ));
    }

    /**
     * Permission names are deduplicated in first-seen order. External is true for any non-null
     * realm other than INTERNAL, so a null realm counts as internal. Admin privileges are asked of
     * the authorization service once per group.
     */
    private GroupWithPermissions toGroupWithPermissions(Group group, List<Permission> permissions) {
        List<String> permissionNames = permissions != null ? permissions.stream().map(Permission::getName).distinct().toList() : Collections.emptyList();
        return GroupWithPermissions.builder()
                .name(group.getName())
                .autoJoin(group.isAutoJoin())
                .external(group.getRealm() != null && !Realm.INTERNAL.equals(group.getRealm()))
                .adminPrivileges(authorizationService.isAdminByGroup(group))
                .permissions(permissionNames)
                .build();
    }

    /**
     * Requires any project admin with manage-members rights. The matching rule comes from storage,
     * with shouldMatchAll passed through.
     */
    public Set<String> findGroupsNameByCustomData(Map<String, String> customData, boolean shouldMatchAll) {
        projectAdminAuthenticator.assertAnyProjectAdminWithManageMembers();
        return groupStorageService.findGroupNamesByCustomData(customData, shouldMatchAll);
    }

    /**
     * A null or empty collection on either side returns an empty set without querying storage. No
     * role is asserted.
     */
    public Set<String> findGrantedPermissionActionsByGroupNamesAndAction(Collection<String> groups, Collection<String> propKeys, boolean propValue) {
        if (CollectionUtils.isEmpty(groups) || CollectionUtils.isEmpty(propKeys)) {
            return Collections.emptySet();
        }

        return groupStorageService.findGrantedPermissionActionsByGroupNames(groups, propKeys, propValue);
    }

    /**
     * Service-admin wrapper around findAllAnonymous.
     */
    public List<Group> findAll() {
        log.trace("Find all groups, logged in={}", getLoggedInName());
        authorizationService.assertServiceAdmin();

        return findAllAnonymous();
    }

    @Override
    public List<Group> findAllAnonymous() {
        return groupStorageService.findAllGroups();
    }

    /**
     * Returns the storage pair unchanged, paged by start index and count. No role is asserted.
     */
    @Override
    public Pair<Integer, List<Group>> findAllAnonymous(long startIndex, long count) {
        return groupStorageService.findAllGroups(startIndex, count);
    }

    /**
     * Straight pass-through to storage; no role is asserted.
     */
    @Override
    public int allGroupsCount() {
        return groupStorageService.allGroupsCount();
    }

    /**
     * The service-admin check runs only when assertAccess is true. Otherwise any caller gets the
     * groups.
     */
    @Override
    public List<Group> findByNames(Collection<String> names, boolean assertAccess) {
        log.trace("Find all groups by {} names, logged in={}", names.size(), getLoggedInName());
        if (assertAccess) {
            authorizationService.assertServiceAdmin();
        }

        return groupStorageService.findGroupsByNames(names);
    }

    /**
     * Service-admin wrapper. The single deletion publishes its own group change.
     */
    public void delete(String name) {
        log.trace("Delete group, name={}, logged in={}", name, getLoggedInName());
        authorizationService.assertServiceAdmin();

        deleteAnonymous(name);
    }

    /**
     * Bulk deletion also admits impersonation admins. An empty list returns after the role check
     * with no storage call. Names are stripped and deduplicated, and all of them must exist before
     * any group is removed. Each deletion publishes no group event of its own; one combined event
     * follows.
     */
    public void delete(List<String> names) {
        log.trace("Delete {} groups, names={}, logged in={}", names.size(), names, getLoggedInName());
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        if (names.isEmpty()) {
            return;
        }
        List<String> distinctNames = validateAndGetDistinctGroupsNames(names);
        // Validates that all the groups to delete exist
        List<Group> groupList = assertAllGroupsExists(distinctNames);

        // Deletions run one name at a time. The bulk event below is reached only after every one
        // of them has returned.
        distinctNames.forEach(n -> deleteAnonymous(n, false));

        // Bulk notification
        notifyOnDeleteGroups(groupList);
    }

    @Override
    public void deleteAnonymous(String name) {
        // The single-name path always publishes its own group change.
        deleteAnonymous(name, true);
    }

    /**
     * Members are read before deletion, while storage still links them to the group. They are read
     * again afterwards, and the two lists go to notifyOnUsersChanges. The group change itself is
     * published only when notifyOnGroupChanges is true; the bulk path passes false.
     */
    private void deleteAnonymous(String name, boolean notifyOnGroupChanges) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException(INVALID_INPUT_NAME_CANNOT_BE_EMPTY_MSG);
        }

        Optional<Group> groupByName = groupStorageService.findGroupByName(name);
        if (groupByName.isEmpty()) {
            throw new GroupNotFoundException(GROUP_NOT_FOUND_MSG);
        }

        // Get original users that are in the group before the change
        List<User> originalUsers = userStorageService.findUsersByGroup(groupByName.get().getName());

        boolean deleted = groupStorageService.deleteGroupByName(name);
        // A false return from storage is reported the same way as a group that was never found.
        if (!deleted) {
            throw new GroupNotFoundException(GROUP_NOT_FOUND_MSG);
        }

        if (notifyOnGroupChanges) {
            notifyOnChange(groupByName.get(), auditLogHelperService.getEmptyGroup(), SecurityChangeType.delete);
        }

        if (!originalUsers.isEmpty()) {
            // Get updated users - some of them should not have this group anymore
            List<User> modifiedUsers = userStorageService.findUsersByUsernames(originalUsers.stream().map(User::getUsername).toList());

            ChangeNotificationUtils.notifyOnUsersChanges(eventPublisher, diffFunctions, originalUsers, modifiedUsers);
        }
    }

    /**
     * Service-admin only; returns the storage map as is.
     */
    public Map<String, String> findGroupNameByExternalIds(List<String> externalIds) {
        authorizationService.assertServiceAdmin();
        return groupStorageService.findGroupNameByExternalIds(externalIds);
    }

    /**
     * The groups whose external id is the given one.
     */
    public List<Group> findGroupByExternalIdAnonymous(String externalId) {
        // The map's keys are used as group names. The empty check skips the second query when no
        // external id matches.
        Set<String> names = groupStorageService.findGroupNameByExternalIds(List.of(externalId)).keySet();
        return names.isEmpty() ? List.of() : groupStorageService.findGroupsByNames(names);
    }

    /**
     * The groups whose name equals one of the values ignoring case, or whose external id is one of
     * them; each group once, in a list the caller may change.
     */
    public List<Group> findGroupByCaseInsensitiveNameOrExternalID(Set<String> namesOrExternalIds) {
        Set<Group> groups = new LinkedHashSet<>();
        // Blank values are skipped without error. Each value is tried both as a case-insensitive
        // name and as an external id, so one value can bring in more than one group.
        namesOrExternalIds.stream().filter(StringUtils::isNotBlank).forEach(value -> {
            groups.addAll(groupStorageService.findGroupsByNameIgnoreCase(value));
            groups.addAll(findGroupByExternalIdAnonymous(value));
        });
        return new ArrayList<>(groups);
    }

    @Override
    public Map<String, Group> findGroupNameByRealmAnonymous(Realm realm) {
        return groupStorageService.findGroupsByRealm(realm).stream()
                .collect(Collectors.toMap(Group::getName, Function.identity()));
    }

    /**
     * Map key false holds specs to create and key true holds specs to update. Creations go through
     * the same validation as create, so an existing name throws before storage. Updates must name
     * existing groups and carry a realm. A null or empty map returns 0 after the role check. The
     * result is the created count plus the updated count, e.g. 2 plus 3 gives 5.
     */
    @Override
    public int upsert(Map<Boolean, Set<GroupSpec>> groupSpecs) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        if (CollectionUtils.isEmpty(groupSpecs)) {
            return 0;
        }
        Set<Group> newGroups = groupSpecs.getOrDefault(false, Collections.emptySet()).stream()
                .map(this::convertToNewGroup)
                .collect(Collectors.toSet());
        // Each pair maps a stored group to its replacement. Only the replacements go to storage;
        // the stored groups are kept for diffing in notifyOnUpsertedGroups.
        Map<Group, Group> oldToNewMapping = groupSpecs.getOrDefault(true, Collections.emptySet()).stream()
                .map(this::getGroupToUpdatePair)
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

        Map<Boolean, Set<Group>> upsertedGroups = groupStorageService.upsertGroups(newGroups, oldToNewMapping.values());

        notifyOnUpsertedGroups(upsertedGroups, oldToNewMapping.keySet());
        return upsertedGroups.get(false).size() + upsertedGroups.get(true).size();
    }

    @Override
    public Set<String> findAllAutoJoinGroupNames() {
        return groupStorageService.findAllAutoJoinGroupNames();
    }

    /**
     * Builds one event holding an add change for each created group, diffed from the empty group.
     * It also holds an update change for each updated group, diffed from its stored version
     * matched by name. An updated group with no stored version of that name is logged and diffed
     * from the empty group. The event is published even when both sets are empty.
     */
    private void notifyOnUpsertedGroups(Map<Boolean, Set<Group>> upsertedGroups, Set<Group> oldGroups) {
        // Collectors.toMap throws IllegalStateException if two stored groups share a name.
        Map<String, Group> nameToOldGroup = oldGroups.stream().collect(Collectors.toMap(Group::getName, Function.identity()));
        List<SecurityChange> securityChanges = Lists.newArrayList();
        upsertedGroups.get(false).stream()
                .map(group -> new SecurityChange(SecurityEntityType.groups, SecurityChangeType.add, auditLogHelperService.getEmptyGroup(), group, getDiffs(auditLogHelperService.getEmptyGroup(), group)))
                .forEach(securityChanges::add);
        upsertedGroups.get(true).stream()
                .map(group -> {
                    Group oldGroup = Optional.ofNullable(nameToOldGroup.get(group.getName()))
                            .orElseGet(() -> {
                                log.warn("Could not find old group for {}; using empty group instead", group.getName());
                                return auditLogHelperService.getEmptyGroup();
                            });
                    return new SecurityChange(SecurityEntityType.groups, SecurityChangeType.update, oldGroup, group, getDiffs(oldGroup, group));
                })
                .forEach(securityChanges::add);

        eventPublisher.publishEvent(new SecurityChanges(securityChanges));
    }

    /**
     * Service-admin wrapper around replaceGroupAnonymous.
     */
    public Group replace(GroupSpec groupSpec) {
        log.trace("Replace group, name={}, logged in={}", groupSpec.getName(), getLoggedInName());
        authorizationService.assertServiceAdmin();

        return replaceGroupAnonymous(groupSpec);
    }

    /**
     * Attributes are replaced and announced first; the membership change runs afterwards through
     * manageMembersAnonymous with the spec's strict-free rules. No role is asserted.
     */
    @Override
    public Group replaceWithMembers(ReplaceGroupSpec replaceGroupSpec) {
        GroupSpec groupSpec = specGroupMapper.toGroupSpec(replaceGroupSpec);
        ManageGroupMembersSpec request = specGroupMapper.toManageGroupMembersSpec(replaceGroupSpec);
        Group group = replaceGroupAnonymous(groupSpec);
        manageMembersAnonymous(request);
        return group;
    }


    /**
     * The order here is the reverse of the other overload: membership changes first, then
     * attributes. When the set holds a non-blank name, every name must match a user, or
     * UserNotFoundException is thrown before any change. Current members missing from the set are
     * removed and new names are added. For example, current {u1, u2} and requested {u2, u3} give
     * add u3 and remove u1.
     */
    public Group replaceWithMembers(GroupSpec groupSpec, @Nonnull Set<String> usernames) {
        if (isValidUsersSet(usernames)) {
            List<User> usersToAdd = userStorageService.findUsersByUsernames(usernames.stream()
                    .filter(StringUtils::isNotBlank).collect(Collectors.toSet()));

            validateAllUsersExists(usernames, usersToAdd);
        }

        Set<String> groupCurrentMembers = userStorageService.findUsersByGroup(groupSpec.getName()).stream()
                .map(User::getUsername)
                .collect(Collectors.toSet());
        // As used here, the left list holds names only in the current members and the right list
        // holds names only in the requested set.
        Triple<List<String>, List<String>, List<String>> membersDiffs = CollectionsUtils.findDiffs(groupCurrentMembers, usernames);

        ManageGroupMembersSpec manageGroupMembersSpec = new ManageGroupMembersSpec()
                .groupName(groupSpec.getName())
                .usersToAdd(membersDiffs.getRight())
                .usersToRemove(membersDiffs.getLeft());

        manageMembersAnonymous(manageGroupMembersSpec);

        return replaceGroupAnonymous(groupSpec);
    }

    /**
     * Builds the stored/updated pair and saves the updated group. It then publishes an update
     * change diffed from the stored version to the result storage returned. No role is asserted.
     */
    @Nonnull
    public Group replaceGroupAnonymous(GroupSpec groupSpec) {
        Pair<Group, Group> groupToUpdate = getGroupToUpdatePair(groupSpec);

        Group newGroup = groupStorageService.updateGroup(groupToUpdate.getRight());
        notifyOnChange(groupToUpdate.getLeft(), newGroup, SecurityChangeType.update);

        return newGroup;
    }

    /**
     * Unlike creation, a null realm is rejected rather than defaulted. The lookup uses the trimmed
     * name. The new group starts from the stored one, with the spec's description, auto-join flag,
     * realm, attributes, external id and custom data set over it. The returned pair is (stored,
     * updated).
     */
    private Pair<Group, Group> getGroupToUpdatePair(GroupSpec groupSpec) {
        if (StringUtils.isBlank(groupSpec.getName())) {
            throw new IllegalArgumentException(INVALID_INPUT_GROUP_NAME_CANNOT_BE_EMPTY_MSG);
        }
        if (groupSpec.getRealm() == null) {
            throw new IllegalArgumentException("invalid input, group realm cannot be null");
        }

        Optional<Group> groupByName = groupStorageService.findGroupByName(groupSpec.getName().trim());
        if (groupByName.isEmpty()) {
            throw new GroupNotFoundException(GROUP_NOT_FOUND_MSG);
        }

        Group group = GroupImpl.buildFrom(groupByName.get())
                .name(groupSpec.getName())
                .description(groupSpec.getDescription())
                .autoJoin(groupSpec.isAutoJoin())
                .realm(groupSpec.getRealm())
                .realmAttributes(groupSpec.getRealmAttributes())
                .externalId(groupSpec.getExternalId())
                .customData(CustomDataImpl.buildFromMapOfStrings(groupSpec.getCustomData()).build())
                .build();

        return Pair.of(groupByName.get(), group);
    }

    private void notifyOnChange(Group oldEntity, Group entity, SecurityChangeType changeType) {
        // On delete the entity passed in is the empty group, so the event carries the old group in
        // both slots. The diff still runs from old to entity.
        Group entityToSend = changeType == SecurityChangeType.delete ? oldEntity : entity;
        eventPublisher.publishEvent(
                new SecurityChanges(SecurityEntityType.groups, changeType, oldEntity, entityToSend, getDiffs(oldEntity, entity)));
    }

    /**
     * Each change carries the deleted group as both old and new entity and diffs it against the
     * empty group, matching what notifyOnChange sends for a single delete. All changes go out in
     * one event.
     */
    private void notifyOnDeleteGroups(List<Group> entities) {
        final Group emptyGroup = auditLogHelperService.getEmptyGroup();
        List<SecurityChange> securityChangesList = entities.stream()
                .map(entity -> new SecurityChange(SecurityEntityType.groups, SecurityChangeType.delete, entity, entity, getDiffs(entity, emptyGroup)))
                .toList();

        eventPublisher.publishEvent(new SecurityChanges(securityChangesList));
    }

    private List<DataDiff<?>> getDiffs(Group oldEntity, Group entity) {
        // If either side is null, the method returns null rather than an empty list.
        if ((oldEntity == null) || (entity == null)) {
            return null;
        }
        // Both sides are passed through BuilderUtils.castTo before diffing. DiffMerger then
        // converts the raw diffs into DataDiff entries.
        var diff = diffFunctions.diffFor(GroupImpl.class, BuilderUtils.castTo(oldEntity, GroupImpl.class), BuilderUtils.castTo(entity, GroupImpl.class));
        return DiffMerger.diffToDataDiff(diff.getDiffs());
    }

    /**
     * Service-admin wrapper around the unchecked membership change.
     */
    public void manageMembers(ManageGroupMembersSpec spec) {
        log.trace("Manage group members, spec={}, logged in={}", spec, getLoggedInName());
        authorizationService.assertServiceAdmin();

        manageMembersAnonymous(spec);
    }

    /**
     * Builds an add-only spec; no role is asserted, and the non-strict membership rules apply.
     */
    @Override
    public void addMembers(String groupName, Collection<String> users) {
        var request = new ManageGroupMembersSpec()
                .groupName(groupName)
                .usersToAdd(users);

        manageMembersAnonymous(request);
    }

    /**
     * Builds a remove-only spec; no role is asserted.
     */
    public void removeMembers(String groupName, Collection<String> users) {
        var request = new ManageGroupMembersSpec()
                .groupName(groupName)
                .usersToRemove(users);

        manageMembersAnonymous(request);
    }

    /**
     * The strict variant. The group must exist and every named user must exist. No added user may
     * already be a member, and every removed user must be one. Only then is the change applied.
     * The returned membership is computed locally rather than read again: for example, current
     * {u1, u2}, add {u3} and remove {u1} return {u2, u3}.
     */
    public Set<String> manageMembersAnonymous(String name, UpdateGroupMembersRequest members) {
        ArgUtils.requireNonBlank(name, INVALID_INPUT_GROUP_NAME_CANNOT_BE_EMPTY_MSG);
        Optional<Group> group = groupStorageService.findGroupByName(name.trim());
        if (group.isEmpty()) {
            throw new GroupNotFoundException("Group not found: " + name);
        }
        validateMembersExists(members);
        Set<String> groupCurrentMembers = userStorageService.findUsersByGroup(name).stream()
                .map(User::getUsername)
                .collect(Collectors.toSet());
        validateMembers(groupCurrentMembers, members);

        ManageGroupMembersSpec manageGroupMembersSpec = new ManageGroupMembersSpec()
                .groupName(name)
                .usersToAdd(members.getAdd())
                .usersToRemove(members.getRemove());

        manageMembersAnonymous(manageGroupMembersSpec, group.get());
        // The local result uses the names exactly as the request spells them.
        groupCurrentMembers.addAll(members.getAdd());
        groupCurrentMembers.removeAll(members.getRemove());

        return groupCurrentMembers;
    }

    /**
     * Merges the add and remove names, skipping blanks; a null or all-blank side adds nothing.
     * UserNotFoundException is thrown when fewer users come back than there are distinct names.
     * Storage is queried even when the merged list is empty.
     */
    private void validateMembersExists(UpdateGroupMembersRequest members) {
        List<String> membersList = new ArrayList<>();
        if (isValidUsersSet(members.getAdd())) {
            membersList.addAll(members.getAdd().stream()
                    .filter(StringUtils::isNotBlank).collect(Collectors.toSet()));

        }
        if (isValidUsersSet(members.getRemove())) {
            membersList.addAll(members.getRemove().stream()
                    .filter(StringUtils::isNotBlank).collect(Collectors.toSet()));
        }
        List<User> userMembers = userStorageService.findUsersByUsernames(membersList);
        validateAllUsersExists(new HashSet<>(membersList), userMembers);
    }

    /**
     * One offending name rejects the whole request. For example, current {u1} with add {u1}
     * throws, and current {u1} with remove {u2} throws. The membership checks compare exact
     * strings.
     */
    private void validateMembers(Set<String> groupCurrentMembers, UpdateGroupMembersRequest members) {
        if (groupCurrentMembers.stream().anyMatch(members.getAdd()::contains)) {
            throw new IllegalArgumentException("Cant add user that is already a member of group");
        }
        if (!groupCurrentMembers.containsAll(members.getRemove())) {
            throw new IllegalArgumentException("Cant remove users that are not members of the group");
        }
    }

    /**
     * Only the group's existence is checked. Unknown users are dropped by findUsersAndAppendToList
     * and logged at debug level. Users already in, or already out of, the group are passed to
     * storage as they are. No role is asserted.
     */
    public void manageMembersAnonymous(ManageGroupMembersSpec spec) {
        ArgUtils.requireNonBlank(spec.getGroupName(), INVALID_INPUT_GROUP_NAME_CANNOT_BE_EMPTY_MSG);
        Optional<Group> group = groupStorageService.findGroupByName(spec.getGroupName().trim());
        if (group.isEmpty()) {
            throw new GroupNotFoundException("Group not found: " + spec.getGroupName());
        }

        manageMembersAnonymous(spec, group.get());
    }

    /**
     * @param group - The existing group whose members are added or removed
     */
    private void manageMembersAnonymous(ManageGroupMembersSpec spec, Group group) {
        // Users as they were before and after the membership change, keyed by username.
        Map<String, User> preUpdate = new HashMap<>();
        Map<String, User> postUpdate = new HashMap<>();

        if (!CollectionUtils.isEmpty(spec.getUsersToAdd())) {
            // Pre-change lookups use lowercased names, while post-change lookups use the names as
            // given. Additions are applied before removals.
            List<User> usersToAdd = findUsersAndAppendToList(spec.getUsersToAdd().stream().map(String::toLowerCase).collect(Collectors.toSet()), preUpdate);

            groupStorageService.addUsersToGroup(group, usersToAdd);
            findUsersAndAppendToList(spec.getUsersToAdd(), postUpdate);
        }
        if (!CollectionUtils.isEmpty(spec.getUsersToRemove())) {
            List<User> usersToRemove = findUsersAndAppendToList(spec.getUsersToRemove().stream().map(String::toLowerCase).collect(Collectors.toSet()), preUpdate);

            groupStorageService.removeUsersFromGroup(group, usersToRemove);
            // Users are read again after removal, so notifyOnUserHasNoGroups sees the groups each
            // user still has.
            List<User> removedUsers = findUsersAndAppendToList(spec.getUsersToRemove(), postUpdate);

            // notify on user that has no groups
            notifyOnUserHasNoGroups(removedUsers);
        }

        // Single notification covering both additions and removals.
        if (preUpdate.size() > 0 && postUpdate.size() > 0) {
            // Skipped when either map is empty, for example when no requested name matched a user.
            ChangeNotificationUtils.notifyOnUsersChanges(eventPublisher, diffFunctions, preUpdate, postUpdate);
        }
    }

    /**
     * Publishes a separate delete change, from the user to the empty user, for each removed user
     * whose group list is now empty.
     */
    private void notifyOnUserHasNoGroups(List<User> usersToRemove) {
        usersToRemove.stream()
                .filter(user -> user.getGroups().isEmpty())
                .peek(user -> log.trace("notifyOnUserHasNoGroups user: {}", user))
                .forEach(user -> ChangeNotificationUtils.notifyOnUserChange(eventPublisher, diffFunctions, user,
                        auditLogHelperService.getEmptyUser(), SecurityChangeType.delete));
    }

    /**
     * Loads the named users and logs, at debug level, the names with no match. Found users are
     * merged into the given map by username, replacing any earlier entry for the same username.
     * Only found users are returned, so the storage call that follows never sees missing names.
     */
    private List<User> findUsersAndAppendToList(Collection<String> users, Map<String, User> mapToUpdate) {
        List<User> usersFromDb = userStorageService.findUsersByUsernames(users);

        Triple<List<String>, List<String>, List<String>> result = CollectionsUtils.findDiffs(users,
                usersFromDb.stream().map(User::getUsername).toList());

        List<String> usersFromRequestNotInDB = result.getLeft();
        // The message is built only when debug logging is on, so large requests cost nothing extra
        // otherwise.
        if (!usersFromRequestNotInDB.isEmpty() && log.isDebugEnabled()) {
            List<String> usersFromRequestNotInDBLimited = usersFromRequestNotInDB.stream()
                    .limit(usersNotInDbLogLimit)
                    .toList();

            // With the limit of 50, for example, 60 missing names log the first 50 plus "(and 10
            // more)", and 30 missing names log all 30 with no suffix.
            String additionalLogText = usersFromRequestNotInDB.size() > usersNotInDbLogLimit ?
                    String.format("(and %s more)", usersFromRequestNotInDB.size() - usersFromRequestNotInDBLimited.size()) :
                    "";

            String msg = String.format("Cannot perform add/remove to group. Users %s %s were not found in DB",
                    usersFromRequestNotInDBLimited, additionalLogText);
            log.debug(msg);
        }

        mapToUpdate.putAll(usersFromDb.stream().collect(Collectors.toMap(User::getUsername, Function.identity())));

        return usersFromDb;
    }

    /**
     * Resolves the memberships recorded on the user into full groups with one names query. No role
     * is asserted.
     */
    @Override
    public List<Group> findUserGroups(User user) {
        log.trace("Find groups for user: '{}', logged in={}", user.getUsername(), getLoggedInName());
        ArgUtils.requireNonNull(user, "invalid input, user cannot be null");

        return groupStorageService.findGroupsByNames(user.getGroups().stream().map(UserGroup::getName).toList());
    }

    /**
     * Shared by findByCaseInsensitiveNameAnonymous and isExistIgnoredCase; a blank name throws
     * before storage is queried.
     */
    private List<Group> findGroupByCaseInsensitiveName(String groupName) {
        if (StringUtils.isBlank(groupName)) {
            throw new IllegalArgumentException(INVALID_INPUT_NAME_CANNOT_BE_EMPTY_MSG);
        }

        return groupStorageService.findGroupsByNameIgnoreCase(groupName);
    }

    /**
     * Used only in trace arguments. Java evaluates those before calling the logger, so the
     * principal lookup runs even when tracing is off.
     */
    private String getLoggedInName() {
        return authenticationService.getLoggedInPrincipal().getName();
    }

    /**
     * The count check assumes distinct names, which the bulk delete path guarantees. On a mismatch
     * the trace line lists the names that were found, not the missing ones.
     */
    private List<Group> assertAllGroupsExists(List<String> names) throws GroupNotFoundException {
        List<Group> groupList = groupStorageService.findGroupsByNames(names);
        if (groupList.size() != names.size()) {
            log.trace("Not all groups found in database. Found {}, Names {}.", groupList.size(), groupList.stream().map(Group::getName).toList());
            throw new GroupNotFoundException(GROUP_NOT_FOUND_MSG);
        }

        return groupList;
    }


    /**
     * Blanks are checked on the raw names. The names are then stripped and deduplicated in
     * first-seen order. For example, [" g1", "g1", "g2"] becomes ["g1", "g2"].
     */
    private List<String> validateAndGetDistinctGroupsNames(List<String> names) throws IllegalArgumentException {
        // Validates all the group names
        if (names.stream().anyMatch(StringUtils::isBlank)) {
            throw new IllegalArgumentException(INVALID_INPUT_NAME_CANNOT_BE_EMPTY_MSG);
        }

        return names.stream().map(String::strip).distinct().toList();
    }
}
