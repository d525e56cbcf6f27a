/*
 * Manages v2 permissions: it creates, finds, changes and deletes permissions and their resources,
 * where each resource is keyed by resource type, and it works out effective permissions for a
 * target. Write paths first check input and the caller's rights. Admins may add resources or
 * replace them whole. Other callers may only replace actions they manage, as limited by a
 * configured policy. Storage writes run inside a programmatic transaction through
 * transactionWrapper. The events to publish are gathered into lists during that transaction,
 * converted to the legacy permission model, and sent to the change notifier only after commit, so
 * a rollback publishes nothing. Read paths mostly pass straight through to storage, and some of
 * them merge in project permissions and admin principals.
 */
package org.jalrenor.access.server.service.permission.v2;

import jakarta.annotation.Nonnull;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.PermissionNotFoundException;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.converter.LegacyPermissionConverter;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.EffectivePermissions;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.db.PermissionStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.permission.PermissionChangeNotifier;
import org.jalrenor.access.server.service.permission.PermissionsCommons;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectsPermissionsV2Service;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.common.validator.NameValidator;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.AntPathMatcher;

/**
 * Permission service V2 implementation.
 */
@Service
public class PermissionsServiceImpl implements PermissionsService {

    /**
     * Static because the static throwForbiddenExceptionAndPrintDebugLog writes to it as well.
     */
    private static final Logger log = LoggerFactory.getLogger(PermissionsServiceImpl.class);

    /**
     * Regex character class for newline, carriage return and tab. Each match is replaced by "_"
     * before a caller-supplied name goes into a log line.
     */
    private static final String PATTERN_BREAKING_CHARS_REPLACE = "[\n\r\t]";
    private static final String FIND_PERMISSION_BY_NAME_IN_LOG = "Find Permission By name, name={}, logged in={}";
    private static final String PERMISSION_WITH_NAME_IN_LOG = "Permission with name ";
    private static final String RESOURCE_NAME_BLANK_ERROR = "Resource type cannot be blank";
    private static final String PERMISSION_NAME_BLANK_ERROR = "Permission name cannot be blank";
    /**
     * Public prefix; the find methods append the requested name to it for
     * PermissionNotFoundException messages.
     */
    public static final String PERMISSION_NOT_FOUND_ERROR = "Permission not found: ";
    private static final String RESOURCE_NOT_FOUND_ERROR = "Resource not found: ";
    private static final String ALREADY_EXISTS_IN_LOG = " already exists";
    private static final String LIMIT_ERROR = "Limit must be non negative";
    public static final String NOT_FOUND = " not found";
    public static final String USER_IS_UNAUTHORIZED_TO_DELETE_RESOURCES_OF_PERMISSION = "User is unauthorized to delete resources of permission ";

    public static final String COULD_NOT_FIND_PERMISSION_WITH_NAME = "Could not find permission with name ";

    /**
     * Turns a PermissionSpec into a Permission during create validation.
     */
    private final PermissionSpecMapper permissionSpecMapperV2;
    private final PermissionStorageService permissionStorageService;
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final ProjectPermissionService projectPermissionService;
    private final ProjectsPermissionsV2Service projectsPermissionsV2Service;
    private final PermissionChangeNotifier permissionChangeNotifier;
    private final LegacyPermissionConverter permissionConverter;
    private final UserStorageService userStorageService;
    private final GroupStorageService groupStorageService;
    /**
     * Built in the constructor rather than injected. It is used only to test whether a target name
     * is an Ant-style pattern.
     */
    private final AntPathMatcher antPathMatcher;
    private final PermissionsCommons permissionsCommons;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    /**
     * Drives the manual begin, commit and rollback in transactionWrapper.
     */
    private final PlatformTransactionManager transactionManager;
    /**
     * Read again on every manager action change to get the current manage-user-permission policy,
     * so a configuration change applies to the next call.
     */
    private final InternalConfigurationServicePool internalConfigurationServicePool;

    /**
     * Only stores the injected collaborators; it makes no calls to them.
     */
    @Autowired
    public PermissionsServiceImpl(PermissionStorageService permissionStorageService, AuthenticationService authenticationService,
                                  AuthorizationService authorizationService, PermissionChangeNotifier permissionChangeNotifier,
                                  LegacyPermissionConverter permissionConverter, PermissionSpecMapper permissionSpecMapperV2,
                                  ProjectPermissionService projectPermissionService, ProjectsPermissionsV2Service projectsPermissionsV2Service,
                                  UserStorageService userStorageService, GroupStorageService groupStorageService, PermissionsCommons permissionsCommons,
                                  ProjectAdminAuthenticator projectAdminAuthenticator, PlatformTransactionManager transactionManager,
                                  InternalConfigurationServicePool internalConfigurationServicePool) {
        this.permissionStorageService = permissionStorageService;
        this.authenticationService = authenticationService;
        this.authorizationService = authorizationService;
        this.permissionChangeNotifier = permissionChangeNotifier;
        this.projectPermissionService = projectPermissionService;
        this.projectsPermissionsV2Service = projectsPermissionsV2Service;
        this.userStorageService = userStorageService;
        this.groupStorageService = groupStorageService;
        this.permissionConverter = permissionConverter;
        this.permissionSpecMapperV2 = permissionSpecMapperV2;
        this.permissionsCommons = permissionsCommons;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.antPathMatcher = new AntPathMatcher();
        this.transactionManager = transactionManager;
    }

    // Public APIs
    public Permission create(PermissionSpec permissionSpec) {
        // Validation covers a non-blank, valid name, no v2 or legacy name clash, and users and
        // groups that exist. Only after it passes is the permission stored and the creation
        // announced (notify flag true).
        Permission permission = validatePermissionSpecWithAuth(permissionSpec);
        return createPermissionAnonymous(permission, true);
    }

    public Permission findPermissionByPermName(String name) {
        // Strip CR/LF/tab so the logged name cannot forge log lines
        String nameWithoutPatternBreakingChars = name.replaceAll(PATTERN_BREAKING_CHARS_REPLACE, "_").trim();
        log.trace(FIND_PERMISSION_BY_NAME_IN_LOG, nameWithoutPatternBreakingChars, getLoggedInName());
        // A blank name fails here, after the trace log, and never reaches storage.
        ArgUtils.requireNonBlank(name, PERMISSION_NAME_BLANK_ERROR);
        return permissionStorageService.findPermissionByName(name).orElseThrow(
                () -> new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + name));
    }

    @Override
    public Permission findInternalPermissionByPermName(String name) {
        // Unlike findPermissionByPermName, there is no blank check or log cleaning; a miss still
        // becomes PermissionNotFoundException.
        return permissionStorageService.findInternalPermissionByName(name).orElseThrow(
                () -> new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + name));
    }

    public Resource findPermissionResourceByNameAndResourceType(String name, String resourceType) {
        log.trace("Find Resource By name: {}, resource type: {}", name, resourceType);
        // The message is built eagerly but used only when storage finds no resource of that type
        // on the named permission.
        String errorMessage = PERMISSION_WITH_NAME_IN_LOG + name + " and resource type " + resourceType + NOT_FOUND;
        return permissionStorageService.findResourceByPermissionNameAndResourceType(name, resourceType).orElseThrow(
                () -> new PermissionNotFoundException(errorMessage));
    }

    public List<Permission> findPermissionsByPattern(String pattern, boolean descendingOrder, String cursor, int limit) {
        // A limit of zero is accepted here, whereas findAllNames requires a positive limit.
        // Pattern, order and cursor go to storage unchanged.
        ArgUtils.requireNonNegative(limit, LIMIT_ERROR);
        return permissionStorageService.findPermissionsByNamePattern(pattern, descendingOrder, cursor, limit);
    }

    public List<Permission> findUserManagePermissions(String username, Set<String> additionalGroups,
            String pattern, boolean descendingOrder, String cursor, int limit) {
        ArgUtils.requireNonNegative(limit, LIMIT_ERROR);
        // The limit is checked first, so a negative limit is reported even when the username is
        // also blank.
        if (StringUtils.isBlank(username)) {
            throw new BadRequestException("username cannot be empty");
        }
        // Returns only permissions in which the user, or one of its groups or the given additional
        // groups, holds MANAGE, as selected by storage.
        return permissionStorageService.findUserPermissionsForAction(username, additionalGroups, Action.MANAGE,
                pattern, descendingOrder, cursor, limit);
    }

    public List<String> findAllNames(int limit, String cursor) {
        // Zero is rejected as well as negative values.
        ArgUtils.requirePositive(limit, "limit must be positive");
        return permissionStorageService.findAllNames(limit, cursor);
    }

    public Collection<Permission> findPermissionsByUserNames(Collection<String> userNames) {
        log.trace("find permissions by {} user names, logged in={}", userNames.size(), getLoggedInName());
        // userNames must not be null because size() is called on it for the log. Copying it into a
        // HashSet removes duplicates before the storage query.
        return permissionStorageService.findPermissionsByUsernames(new HashSet<>(userNames));
    }

    public Collection<Permission> findPermissionsByUserNamesOrGroupNames(List<String> userNames, List<String> groupNames) {
        log.debug("find permissions by user names {} or group names {}, logged in={}", userNames, groupNames, getLoggedInName());
        // The public variant always includes permissions that come from projects.
        return findPermissionsByUserNamesOrGroupNamesAnonymous(userNames, groupNames, true);
    }

    public Collection<Permission> findPermissionsByUserNamesOrGroupNamesAnonymous(List<String> userNames, List<String> groupNames,
                                                                                 boolean includeProjectPermissions) {
        log.debug("find permissions anonymously by user names {} or group names {}, includeProjectPermissions {}, logged in={}",
                userNames, groupNames, includeProjectPermissions, getLoggedInName());
        // Null lists count as empty. isNotEmpty also drops null and "" elements, and the sets
        // remove duplicates; for example ["a", "", null, "a"] becomes {"a"}.
        userNames = userNames == null ? List.of() : userNames;
        groupNames = groupNames == null ? List.of() : groupNames;
        Set<String> filteredUserNames = userNames.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        Set<String> filteredGroupNames = groupNames.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        // When there is nothing to search by, the method returns an immutable empty list without
        // touching storage.
        if (filteredUserNames.isEmpty() && filteredGroupNames.isEmpty()) {
            return List.of();
        }
        // Holds up to four result lists in this order: direct user matches, direct group matches,
        // project user matches and project group matches.
        List<List<Permission>> permissions = new ArrayList<>();
        if (!filteredUserNames.isEmpty()) {
            permissions.add(new ArrayList<>(permissionStorageService.findPermissionsByUsernames(filteredUserNames)));
        }
        if (!filteredGroupNames.isEmpty()) {
            permissions.add(new ArrayList<>(permissionStorageService.findPermissionsByGroupNames(filteredGroupNames)));
        }
        if (includeProjectPermissions) {
            if (!filteredUserNames.isEmpty()) {
                permissions.add(projectsPermissionsV2Service.getPermissionsForUsers(filteredUserNames));
            }
            if (!filteredGroupNames.isEmpty()) {
                permissions.add(projectsPermissionsV2Service.getPermissionsForGroups(filteredGroupNames));
            }
        }
        // union all permissions
        return permissions.stream()
                .flatMap(Collection::stream)
                .distinct()
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Makes the stored resources match the spec exactly. Spec resources are upserted, and stored
     * resource types missing from the spec are deleted, all in one transaction. Example: stored
     * {repo, build} with spec {repo, release} upserts repo, adds release and deletes build. The
     * permission is re-read by the spec's name instead of using origPerm.
     */
    public void upsertAndDeleteMissingPermissionResources(Permission origPerm, PermissionSpec permSpec) {
        Map<String, Resource> specResources = permSpec.getResources();
        String permName = permSpec.getName();
        Permission dbPerm = permissionStorageService.findPermissionByName(permName).orElseThrow(
                () -> new PermissionNotFoundException(COULD_NOT_FIND_PERMISSION_WITH_NAME + permName));
        List<Resource> addResourcesToNotify = new ArrayList<>();
        List<Resource> upsertResourcesToNotify = new ArrayList<>();
        // One timestamp is shared by every write and every notification of this call, so stored
        // data and events agree.
        Long newModified = ClockUtils.epochMillis();
        // The transaction body returns the legacy permissions to announce as deleted, while the
        // add and upsert lists are filled as side effects.
        ArrayList<org.jalrenor.access.server.model.Permission> deleteLegacyPermToNotify = transactionWrapper(() -> {
            upsertResourceToPermissions(specResources.values(), dbPerm, addResourcesToNotify, upsertResourcesToNotify, newModified);
            // Missing types are worked out from dbPerm as read before the upsert, so resource
            // types added by this call are never selected for deletion.
            List<String> missingResources = dbPerm.getResources()
                    .values()
                    .stream()
                    .map(Resource::getResourceType)
                    .filter(resourceType -> !specResources.containsKey(resourceType))
                    .toList();
            // Deletion requires an admin only when at least one type is missing; an empty list
            // returns before that check.
            return deleteResourcesFromPermission(dbPerm, missingResources);
        });
        // Notification runs only after a successful commit, in the order deletes, then upserts,
        // then adds. An exception in the body skips all three.
        notifyDeleted(deleteLegacyPermToNotify);
        upsertResourcesToNotify.forEach(r -> permissionsCommons.notifyUpsertChanges(r, newModified, dbPerm));
        notifyUpsertAddChanges(addResourcesToNotify, newModified, dbPerm);
    }

    public void upsertPermissionResources(String permissionName, Collection<Resource> resourceSpecs) {
        // Strip CR/LF/tab so the logged name cannot forge log lines
        String nameWithoutPatternBreakingChars = permissionName.replaceAll(PATTERN_BREAKING_CHARS_REPLACE, "_").trim();
        log.debug("Upsert Permission resources in transaction, permission name={}, logged in={}", nameWithoutPatternBreakingChars,
                getLoggedInName());

        // Read outside the transaction. Later steps decide between add and update from this
        // snapshot.
        Permission origPerm = permissionStorageService.findPermissionByName(permissionName).orElseThrow(
                () -> new PermissionNotFoundException(COULD_NOT_FIND_PERMISSION_WITH_NAME + permissionName));

        List<Resource> addResourcesToNotify = new ArrayList<>();
        List<Resource> upsertResourcesToNotify = new ArrayList<>();
        Long newModified = ClockUtils.epochMillis();
        // The Supplier has to return something, so the body returns null and the result is
        // ignored.
        transactionWrapper(() -> {
            upsertResourceToPermissions(resourceSpecs, origPerm, addResourcesToNotify, upsertResourcesToNotify, newModified);
            return null;
        });
        // Events are sent after commit, with upserts first and then additions grouped into a
        // single permission snapshot.
        upsertResourcesToNotify.forEach(r -> permissionsCommons.notifyUpsertChanges(r, newModified, origPerm));
        notifyUpsertAddChanges(addResourcesToNotify, newModified, origPerm);
    }

    /**
     * Applies each resource spec to the permission and appends it to the add list or the upsert
     * list for later notification. Both callers run it inside transactionWrapper, so a failure on
     * a later spec also rolls back the writes made for earlier specs.
     */
    private void upsertResourceToPermissions(Collection<Resource> resourceSpecs, Permission origPerm,
                                             List<Resource> notifyAddResources, List<Resource> notifyUpsertResources, Long newModified) {
        log.debug("Upsert Permission resources, permission name={}, logged in={}", origPerm.getName(),
                getLoggedInName());
        String permissionName = origPerm.getName();
        for (Resource resourceSpec : resourceSpecs) {
            // A null entry throws NullPointerException with this message and ends the whole loop.
            Objects.requireNonNull(resourceSpec, "Upsert does not support an empty resource spec");
            // Every user and group named in the resource's actions must exist before anything is
            // written.
            validateResourceMembers(resourceSpec);
            assertValidResourceTarget(resourceSpec.getResourceType(), resourceSpec);
            // Only the log uses the cleaned resource type.
            String resourceTypeWithoutPatternBreakingChars = resourceSpec.getResourceType().replaceAll(PATTERN_BREAKING_CHARS_REPLACE, "_");
            log.debug("Upsert Permission resource, name={}, resource type={}, logged in={}", permissionName,
                    resourceTypeWithoutPatternBreakingChars, getLoggedInName());
            // A caller who is neither an access admin nor the project admin of "default" takes the
            // manager path. There the targets must stay the same, and the resource is queued for
            // notification only if its actions really changed.
            if (isNotAdmin()) {
                // managers are allowed to modify the "actions" section
                if (replaceResourceActionsForManager(resourceSpec, origPerm, newModified)) {
                    notifyUpsertResources.add(resourceSpec);
                }
                continue;
            }
            // The check is against the resource types in the snapshot read before the transaction.
            // A type that is not there is stored as a new resource and later announced as an add.
            if (!origPerm.getResources().containsKey(resourceSpec.getResourceType())) {
                // The resource wasn't found
                permissionStorageService.addResourcesToPermission(origPerm.getName(), List.of(
                        resourceSpec), getLoggedInName(), false, false, newModified);
                notifyAddResources.add(resourceSpec);
                continue;
            }
            // The resource was found - update the targets
            permissionsCommons.upsertTargets(resourceSpec, origPerm, getLoggedInName(), false, newModified);
            permissionsCommons.upsertActions(resourceSpec, origPerm, getLoggedInName(), newModified, null);
            notifyUpsertResources.add(resourceSpec);
        }
    }

    /**
     * Replace the actions section of a resource for users who are managers.
     *
     * @param resourceSpec resource with the requested actions
     * @param permission   DB object
     */
    private boolean replaceResourceActionsForManager(Resource resourceSpec, Permission permission, Long modified) {
        // Before any action is compared, the checks run in a fixed order. The resource type must
        // already exist, and the submitted targets must equal the stored ones; otherwise
        // ForbiddenException is thrown.
        assertResourceExists(resourceSpec, permission);
        Resource resource = permission.getResources().get(resourceSpec.getResourceType());
        assertTargetsNotChanged(resourceSpec, resource);
        String permissionName = permission.getName();
        String resourceType = resource.getResourceType();
        Actions originalActions = resource.getActions();
        Actions replaceActions = resourceSpec.getActions();
        String username = getLoggedInName();
        // Group membership is the authentication service's additional groups plus the groups
        // stored for the logged-in user.
        HashSet<String> groups = getLoggedInUserGroups(username);
        // When the actions are unchanged, the method returns false before any manage-rights check,
        // so resubmitting identical actions never fails here.
        if (!isActionsChanged(replaceActions, originalActions)) {
            return false; // No changes to actions, nothing to do
        }
        // The caller must hold MANAGE in the original actions, either directly or through one of
        // their groups.
        assertUserCanManageResource(originalActions, username, groups, permissionName, resourceType);
        // The configured policy then limits which action changes are allowed.
        validateActionsChanges(originalActions, replaceActions, username, groups, permissionName);
        // The original and the replacement actions are both passed to the shared upsert; the
        // timestamp is the caller's shared one.
        permissionsCommons.upsertActions(permissionName, resourceType, originalActions, replaceActions, getLoggedInName(), modified, null);
        return true;
    }

    private static void assertTargetsNotChanged(Resource resourceSpec, Resource resource) {
        // Map equality ignores entry order, but any added, removed or altered target counts as a
        // change.
        if (!resource.getTargets().equals(resourceSpec.getTargets())) {
            throwForbiddenExceptionAndPrintDebugLog("User is unauthorized to change targets of resource type " + resourceSpec.getResourceType());
        }
    }

    private static void assertResourceExists(Resource resourceSpec, Permission permission) {
        // On the manager path this blocks adding a resource type that the permission does not
        // already have.
        if (!permission.getResources().containsKey(resourceSpec.getResourceType())) {
            throwForbiddenExceptionAndPrintDebugLog("User is unauthorized to create resource type " + resourceSpec.getResourceType());
        }
    }

    @NotNull
    private HashSet<String> getLoggedInUserGroups(String username) {
        // Mutable copy, so adding the stored groups never changes the set held by the
        // authentication service. A logged-in principal with no stored user record throws
        // IllegalStateException.
        HashSet<String> groups = new HashSet<>(authenticationService.additionalGroups());
        User user = userStorageService.findUserByUsername(username).orElseThrow(
                () -> new IllegalStateException("logged in principal" + username + " is not a user"));
        groups.addAll(user.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet()));
        return groups;
    }

    /**
     * Passes when the user's own action set contains MANAGE, or when any group in groups maps to a
     * set containing MANAGE; otherwise it throws ForbiddenException. Example: users {alice:
     * [READ]} and groups {devs: [MANAGE]}, with alice in devs, passes.
     */
    private static void assertUserCanManageResource(Actions origActions, String username, HashSet<String> groups, String permissionName, String resourceType) {
        boolean isManager = origActions.getUsers().getOrDefault(username, Collections.emptySet()).stream().anyMatch(Action.MANAGE::equals);
        boolean isGroupManager = origActions.getGroups().entrySet().stream()
                .anyMatch(pair -> groups.contains(pair.getKey()) && pair.getValue().contains(Action.MANAGE));
        if (!isManager && !isGroupManager) {
            throwForbiddenExceptionAndPrintDebugLog(
                    String.format("User is unauthorized to modify permission %s and resource %s", permissionName, resourceType));
        }
    }

    /**
     * Lets a manager replace the actions of several resources, keyed by resource type, in one
     * transaction. Each resource goes through the same manager checks as the upsert path, whether
     * or not the caller is an admin. The permission lookup happens before the empty-map check, so
     * an unknown name throws even when there is nothing to replace. Upsert events are sent only
     * after commit and only for resources whose actions changed.
     */
    public void replacePermissionActionsForManager(String permissionName, Map<String, Actions> resourcesActions) {
        Permission permission = permissionStorageService.findPermissionByName(permissionName).orElseThrow(
                () -> new PermissionNotFoundException(COULD_NOT_FIND_PERMISSION_WITH_NAME + permissionName));
        if (resourcesActions == null || resourcesActions.isEmpty()) {
            return; // Nothing to do
        }
        // A permission with no resource map cannot satisfy any requested type.
        if (permission.getResources() == null) {
            throw new IllegalArgumentException(String.format("Permission %s doesn't contain any resources", permissionName));
        }
        // Every requested type must already exist. Example: stored {repo, build} with requested
        // {repo, release} fails and the message lists both key sets.
        if (!permission.getResources().keySet().containsAll(resourcesActions.keySet())) {
            throw new IllegalArgumentException(String.format(
                    "Permission doesn't contain the requested resources. Contains %s, requested %s",
                    permission.getResources().keySet(), resourcesActions.keySet()));
        }

        List<Resource> upsertResourcesToNotify = new ArrayList<>();
        Long newModified = ClockUtils.epochMillis();
        transactionWrapper(() -> {
            resourcesActions.forEach((key, value) -> {
                Resource originalResource = permission.getResources().get(key);
                // Copies the stored resource with only its actions swapped, so its targets stay
                // equal and assertTargetsNotChanged passes.
                Resource revisedResource = originalResource.toBuilder().actions(value).build();
                if (replaceResourceActionsForManager(revisedResource, permission, newModified)) {
                    upsertResourcesToNotify.add(revisedResource);
                }
            });
            return null;
        });
        upsertResourcesToNotify.forEach(r -> permissionsCommons.notifyUpsertChanges(r, newModified, permission));
    }

    private boolean isActionsChanged(Actions actionsSpec, Actions actions) {
        // Compares the users and groups maps entry by entry. Example: {u: [READ]} against {u:
        // [READ, WRITE]} counts as changed, and so does adding or removing a principal.
        return !actions.getUsers().entrySet().equals(actionsSpec.getUsers().entrySet()) ||
                !actions.getGroups().entrySet().equals(actionsSpec.getGroups().entrySet());
    }

    /**
     * Applies the manage-user-permission policy, read fresh from configuration.
     * MANAGE_ANY_ACTION_INCLUDING_MANAGE allows any change. With any other value, the set of
     * principals holding MANAGE must stay the same. MANAGE_ANY_ACTION_EXCLUDING_MANAGE then allows
     * all other changes. Any remaining value also requires every added or removed action to be one
     * the caller already holds. Example: a caller holding {READ, MANAGE} who grants WRITE to user
     * x is rejected, because WRITE is not in the caller's actions.
     */
    private void validateActionsChanges(Actions originActions, Actions specActions, String username, Set<String> userGroups,
                                        String permission) {
        PermissionManageTypes manageUserPermissionType = PermissionManageTypes.fromString(this.internalConfigurationServicePool
                .getInternalConfigurationService().getConfiguration().getPermissions().getManageUserPermissionType());
        if (manageUserPermissionType == PermissionManageTypes.MANAGE_ANY_ACTION_INCLUDING_MANAGE) {
            return;
        }
        assertNoManageActionsWereChanged(originActions, specActions, permission);
        var currUserActions = getAllUserActions(originActions, username, userGroups);
        // Assuming we verified that the manage (admin) action wasn't changed, we can now compare only the user actions
        var removedActions = new HashSet<>(diffActions(originActions.getUsers(), specActions.getUsers()));
        removedActions.addAll(diffActions(originActions.getGroups(), specActions.getGroups()));

        var addedActions = new HashSet<>(diffActions(specActions.getUsers(), originActions.getUsers()));
        addedActions.addAll(diffActions(specActions.getGroups(), originActions.getGroups()));
        if (manageUserPermissionType == PermissionManageTypes.MANAGE_ANY_ACTION_EXCLUDING_MANAGE) {
            return;
        }
        // An action counts as the caller's if it is in the caller's own set or in the set of any
        // group the caller belongs to.
        if (!currUserActions.containsAll(removedActions) || !currUserActions.containsAll(addedActions)) {
            throwForbiddenExceptionAndPrintDebugLog(String.format(
                    "User %s is unauthorized to modify actions that are not assigned to them", username));
        }
    }

    @NotNull
    private Set<Action> getAllUserActions(Actions origActions, String username, Set<String> userGroups) {
        // Copies the caller's own actions, then adds the actions of every group in userGroups. The
        // copy keeps origActions unchanged.
        var managerActions = new HashSet<>(origActions.getUsers().getOrDefault(username, Collections.emptySet()));
        managerActions.addAll(origActions.getGroups().entrySet().stream()
                .filter(entry -> userGroups.contains(entry.getKey()))
                .flatMap(entry -> entry.getValue().stream())
                .collect(Collectors.toSet()));
        return managerActions;
    }

    /**
     * Collects the names of users, and separately of groups, that hold MANAGE on each side, and
     * requires both sets to match. Example: removing MANAGE from user a, or giving it to group g,
     * throws ForbiddenException. Changing a manager's other actions is allowed here.
     */
    private void assertNoManageActionsWereChanged(Actions origActions, Actions specActions, String permName) {
        var specResourceUserManagers = specActions.getUsers().entrySet().stream()
                .filter(entry -> entry.getValue().contains(Action.MANAGE)).map(Map.Entry::getKey).collect(Collectors.toSet());
        var origResourceUserManagers = origActions.getUsers().entrySet().stream()
                .filter(entry -> entry.getValue().contains(Action.MANAGE)).map(Map.Entry::getKey).collect(Collectors.toSet());
        var specResourceGroupManagers = specActions.getGroups().entrySet().stream()
                .filter(entry -> entry.getValue().contains(Action.MANAGE)).map(Map.Entry::getKey).collect(Collectors.toSet());
        var origResourceGroupManagers = origActions.getGroups().entrySet().stream()
                .filter(entry -> entry.getValue().contains(Action.MANAGE)).map(Map.Entry::getKey).collect(Collectors.toSet());
        if (!specResourceUserManagers.equals(origResourceUserManagers) || !specResourceGroupManagers.equals(origResourceGroupManagers)) {
            throwForbiddenExceptionAndPrintDebugLog("User is unauthorized to change 'manage' action in permission: " + permName);
        }
    }

    /**
     * Returns the actions that keys in map1 have and that the same key lacks in map2. A key
     * missing from map2 contributes all of its actions, and keys found only in map2 are ignored.
     * Example: map1 {a: [READ, WRITE], b: [READ]} and map2 {a: [READ]} give {WRITE, READ}.
     */
    @NotNull
    public Set<Action> diffActions(Map<String, Set<Action>> map1, Map<String, Set<Action>> map2) {
        return map1.entrySet().stream()
                .flatMap(entry -> {
                    Set<Action> actions1 = entry.getValue();
                    Set<Action> actions2 = map2.get(entry.getKey());
                    if (actions2 == null) {
                        return actions1.stream();
                    }
                    return actions1.stream().filter(a -> !actions2.contains(a));
                })
                .collect(Collectors.toSet());
    }

    private void notifyUpsertAddChanges(List<Resource> resourceSpecs, Long modified, Permission permission) {
        // When no resources were added, no event is sent at all.
        if (resourceSpecs.isEmpty()) {
            return;
        }
        // Builds a snapshot that holds only the stored resources whose types appear in the added
        // specs, so the legacy events cover just those types.
        HashMap<String, Resource> newResourceMap = new HashMap<>(getRelevantResourcesFromPermissionAccordingToSpec(permission, resourceSpecs));
        // Spec resources overwrite any stored entry with the same key, so the event carries the
        // newly added content.
        resourceSpecs.forEach(r -> newResourceMap.put(r.getResourceType(), r));
        Permission updated = permission.toBuilder().modified(modified).resources(newResourceMap).build();
        // Each legacy permission is sent as an add change, with the same object given as both the
        // before and after value.
        List<PermissionChangeNotifier.PermissionChange> addChanges = permissionConverter.toLegacy(updated).stream()
                .map(p -> new PermissionChangeNotifier.PermissionChange(p, p, SecurityChangeType.add))
                .toList();
        permissionChangeNotifier.notifyOnChangesOnce(addChanges, false);
    }

    // Find only the resource included in the upsert spec
    private Map<String, Resource> getRelevantResourcesFromPermissionAccordingToSpec(Permission permission, List<Resource> resourceSpecs) {
        // Types are matched ignoring case, while the stored keys are kept as they are in the
        // result map.
        List<String> resourceTypesFromSpec = resourceSpecs.stream().map(Resource::getResourceType).toList();
        return permission.getResources().entrySet().stream()
                .filter(resourceEntry -> resourceTypesFromSpec.stream().anyMatch(e -> e.equalsIgnoreCase(resourceEntry.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public void deletePermissionResourcesTypeByName(String permName, Collection<String> resourceTypes) {
        log.trace("Delete permission resource by name and identifier, name={}, resourceTypes={}, logged in={}",
                permName, resourceTypes, getLoggedInName());
        // The admin check comes before argument validation, so a non-admin gets ForbiddenException
        // even for blank arguments.
        requireAdmin(USER_IS_UNAUTHORIZED_TO_DELETE_RESOURCES_OF_PERMISSION + permName);

        ArgUtils.requireNonBlank(permName, PERMISSION_NAME_BLANK_ERROR);
        resourceTypes.forEach(resourceType -> ArgUtils.requireNonBlank(resourceType, RESOURCE_NAME_BLANK_ERROR));

        // Read outside the transaction. deleteResourcesFromPermission repeats the admin and blank
        // checks on this snapshot.
        Permission permission = permissionStorageService.findPermissionByName(permName)
                .orElseThrow(() -> new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + permName));
        ArrayList<org.jalrenor.access.server.model.Permission> deleteLegacyPermToNotify = new ArrayList<>();
        // addAll returns a boolean, which gives the Supplier its value; the real result is the
        // list filled in place.
        transactionWrapper(() -> deleteLegacyPermToNotify.addAll(deleteResourcesFromPermission(permission, resourceTypes)));
        notifyDeleted(deleteLegacyPermToNotify);
    }

    // Delete Resource from Permission in transaction and return the legacy permissions to notify
    private ArrayList<org.jalrenor.access.server.model.Permission> deleteResourcesFromPermission(Permission dbPermission, Collection<String> resourceTypes) {
        ArrayList<org.jalrenor.access.server.model.Permission> deleteLegacyPermToNotify = new ArrayList<>();
        // An empty list returns before the admin check, which lets a non-admin call
        // upsertAndDeleteMissingPermissionResources when no type has to be removed.
        if (resourceTypes.isEmpty()) {
            return deleteLegacyPermToNotify;
        }
        String permName = dbPermission.getName();
        requireAdmin(USER_IS_UNAUTHORIZED_TO_DELETE_RESOURCES_OF_PERMISSION + permName);
        ArgUtils.requireNonBlank(permName, PERMISSION_NAME_BLANK_ERROR);
        resourceTypes.forEach(resourceType -> ArgUtils.requireNonBlank(resourceType, RESOURCE_NAME_BLANK_ERROR));
        // Converted before any deletion, from the in-memory permission, so the legacy views of the
        // removed types can still be found for notification.
        Collection<org.jalrenor.access.server.model.Permission> allLegacyPerms = permissionConverter.toLegacy(dbPermission);
        for (String resourceType : resourceTypes) {
            // A type must be in the snapshot and must also be deleted by storage. A failure
            // partway through throws, and the surrounding transaction rolls back the earlier
            // deletes.
            if (!dbPermission.getResources().containsKey(resourceType)) {
                throw new PermissionNotFoundException(RESOURCE_NOT_FOUND_ERROR + resourceType);
            }
            if (!permissionStorageService.deleteResourceType(permName, resourceType)) {
                throw new PermissionNotFoundException(RESOURCE_NOT_FOUND_ERROR + resourceType);
            }
            // A v2 type with no legacy resource type adds nothing to the notify list. Otherwise
            // all legacy permissions of that legacy type are included.
            List<org.jalrenor.access.server.model.Permission> deletedLegacyPerms = permissionConverter.toLegacyResourceType(resourceType)
                    .map(rt -> allLegacyPerms.stream().filter(p -> rt.equals(p.getResourceType())).toList())
                    .orElse(Collections.emptyList());
            deleteLegacyPermToNotify.addAll(deletedLegacyPerms);
        }
        return deleteLegacyPermToNotify;
    }

    private void requireAdmin(String message) {
        // Access admins and project admins of "default" both pass.
        if (isNotAdmin()) {
            throwForbiddenExceptionAndPrintDebugLog(message);
        }
    }

    public void deletePermissionsByNames(Set<String> names) {
        // Every name is checked before the transaction opens, so one blank name stops the whole
        // batch.
        log.trace("Delete {} permissions, names={}, logged in={}", names.size(), names, getLoggedInName());
        names.forEach(n -> ArgUtils.requireNonBlank(n, PERMISSION_NAME_BLANK_ERROR));
        List<org.jalrenor.access.server.model.Permission> legacyPermissions = new ArrayList<>();
        transactionWrapper(() -> {
            // Only the permissions that storage reports as deleted are converted, and their delete
            // events are sent after commit.
            List<Permission> deletedPermissions = permissionStorageService.deletePermissionsByNames(names);
            legacyPermissions.addAll(deletedPermissions.stream()
                    .flatMap(perm -> permissionConverter.toLegacy(perm).stream())
                    .toList());
            return null;
        });
        notifyDeleted(legacyPermissions);
    }

    public long permissionsLastUpdated() {
        log.trace("get last update time of permissions, logged in={}", getLoggedInName());
        // Takes the later of the two stores' timestamps, so a change in either one moves the value
        // forward.
        return Math.max(permissionStorageService.getLastUpdated(), projectPermissionService.getLastUpdated());
    }

    public Collection<Permission> findPermissionsByGroupNames(Collection<String> groupNames) {
        // Only the number of group names is logged.
        log.trace("find permissions by group names, names={}, logged in={}", groupNames.size(), getLoggedInName());
        return permissionStorageService.findPermissionsByGroupNames(new HashSet<>(groupNames));
    }

    public Permission filterSuperUser(Permission permission) {
        // A null permission or a null resource map is returned unchanged. Otherwise a new
        // Permission is built and the input is not modified.
        if (permission == null || permission.getResources() == null) {
            return permission;
        }
        Map<String, Resource> resources = new HashMap<>();
        permission.getResources().forEach((type, resource) -> resources.put(type, removeSuperFromResource(resource)));
        return permission.toBuilder().resources(resources).build();
    }

    /**
     * Drops every user key equal to "super", ignoring case. Example: {"Super": [READ], "bob":
     * [READ]} becomes {"bob": [READ]}. Groups stay as they are, and a resource with no actions or
     * no users is returned as it is.
     */
    public Resource removeSuperFromResource(Resource resource) {
        if (resource == null) {
            return null;
        }
        if (resource.getActions() == null || resource.getActions().getUsers() == null) {
            return resource;
        }
        Map<String, Set<Action>> users = new HashMap<>();
        resource.getActions().getUsers().forEach((k, v) -> {
            if (!"super".equalsIgnoreCase(k)) {
                users.put(k, v);
            }
        });
        return resource.toBuilder()
                .actions(resource.getActions().toBuilder()
                        .users(users)
                        .build())
                .build();
    }

    public void assertNoSuperUser(Resource resource) {
        if (resource != null) {
            assertNoSuperUser(resource.getActions());
        }
    }

    /**
     * A "super" user key in any letter case is rejected with the same IllegalArgumentException
     * message used for unknown users; null actions or users pass.
     */
    public void assertNoSuperUser(Actions actions) {
        if (actions == null || actions.getUsers() == null) {
            return;
        }
        var hasSuperuser = actions.getUsers().keySet().stream().filter(user -> "super".equalsIgnoreCase(user)).findFirst();
        if (hasSuperuser.isPresent()) {
            throw new IllegalArgumentException("Not all users in permission actions exist");
        }
    }

    private void notifyDeleted(Collection<org.jalrenor.access.server.model.Permission> legacyPermissions) {
        // An empty collection sends no event.
        if (legacyPermissions.isEmpty()) {
            return;
        }
        // Each legacy permission becomes a delete change from itself to an empty permission, the
        // reverse of the create events.
        List<PermissionChangeNotifier.PermissionChange> changes = legacyPermissions.stream()
                .map(p -> new PermissionChangeNotifier.PermissionChange(p, PermissionImpl.emptyPermission(), SecurityChangeType.delete))
                .toList();
        permissionChangeNotifier.notifyOnChangesOnce(changes, false);
    }

    // Internals
    private Permission validatePermissionSpecWithAuth(PermissionSpec permissionSpec) {
        // The checks run in this order: a non-blank, valid name, then no v2 permission with that
        // name, then the mapped permission's generated legacy names and its plain name must be
        // free in the legacy store, and finally every user and group must exist. Mapping happens
        // before the legacy checks because they need the mapped permission.
        assertValidPermission(permissionSpec);
        Optional<Permission> permissionsByPermName = permissionStorageService.findPermissionByName(permissionSpec.getName());
        if (permissionsByPermName.isPresent()) {
            throw new AlreadyExistsException(PERMISSION_WITH_NAME_IN_LOG + permissionSpec.getName().trim() + ALREADY_EXISTS_IN_LOG);
        }
        Permission permission = permissionSpecMapperV2.fromPermissionSpec(permissionSpec);

        // check if some other permission will be the same in legacy system
        if (permissionStorageService.isPermissionGeneratedLegacyNamesAlreadyExist(permission)) {
            throw new AlreadyExistsException(PERMISSION_WITH_NAME_IN_LOG + permissionSpec.getName().trim() + ALREADY_EXISTS_IN_LOG);
        }

        // check if permission with the same name already exist on legacy system
        // e.g. permission with the same name that was be created previously in legacy system
        if (permissionStorageService.isLegacyNameAlreadyExist(permission.getName())) {
            throw new AlreadyExistsException(PERMISSION_WITH_NAME_IN_LOG + permissionSpec.getName().trim() + ALREADY_EXISTS_IN_LOG);
        }
        validatePermissionMembers(permissionSpec);
        return permission;
    }

    /**
     * Stores a permission without the spec validation done by create: it stamps the creator and
     * modifier, trims the name (for example " build-perm " becomes "build-perm") and saves it as a
     * one-element batch. Add events are published only when shouldNotifyOnChange is true. An empty
     * storage result throws IllegalStateException, and the first stored permission is returned.
     */
    @Override
    public Permission createPermissionAnonymous(Permission permissionToCreate, boolean shouldNotifyOnChange) {
        Permission permissionWithPrincipal = addCreatedByModifiedByPrincipalAndTrimName(permissionToCreate);
        List<Permission> createdPermissions = permissionStorageService.createPermissions(List.of(permissionWithPrincipal));
        if (CollectionUtils.isEmpty(createdPermissions)) {
            throw new IllegalStateException("Permission was not created");
        }
        if (shouldNotifyOnChange) {
            publishLegacyPermissionsCreatedEvent(createdPermissions);
        }
        Optional<Permission> optCreatedPerm = createdPermissions.stream().findFirst();
        if (optCreatedPerm.isEmpty()) {
            throw new IllegalStateException("Permission was not created - could not fetch it");
        }
        return optCreatedPerm.get();
    }

    private Permission addCreatedByModifiedByPrincipalAndTrimName(Permission permissionToCreate) {
        // Both createdBy and modifiedBy are set to the same logged-in principal name.
        String principal = getLoggedInName();
        String trimmedPermissionName = permissionToCreate.getName().trim();
        return permissionToCreate.toBuilder()
                .name(trimmedPermissionName)
                .createdBy(principal)
                .modifiedBy(principal)
                .build();
    }

    /**
     * Each created permission may expand into several legacy permissions. Each becomes an add
     * change from an empty permission to that legacy permission, and all are sent in one call.
     */
    private void publishLegacyPermissionsCreatedEvent(List<Permission> createdPermissions) {
        List<PermissionChangeNotifier.PermissionChange> addChanges = createdPermissions.stream()
                .flatMap(perm -> permissionConverter.toLegacy(perm).stream())
                .map(p -> new PermissionChangeNotifier.PermissionChange(PermissionImpl.emptyPermission(), p, SecurityChangeType.add))
                .toList();
        permissionChangeNotifier.notifyOnChangesOnce(addChanges, false);
    }

    /**
     * Collects user and group names from every resource before one existence check. Usernames are
     * lower-cased with Locale.ROOT, so "Bob" in repo and "bob" in build count as one user. Group
     * names are compared as given.
     */
    private void validatePermissionMembers(PermissionSpec permissionSpec) {
        Set<String> users = new HashSet<>();
        Set<String> groups = new HashSet<>();

        Map<String, Resource> resources = permissionSpec.getResources();
        if (resources != null) {
            resources.values().stream()
                    .map(Resource::getActions)
                    .forEach(action -> {
                        users.addAll(new HashSet<>(action.getUsers().keySet().stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet())));
                        groups.addAll(new HashSet<>(action.getGroups().keySet()));
                    });
        }
        validateUsersAndGroupsExist(users, groups);
    }

    private void validateResourceMembers(Resource resource) {
        // A null users or groups map counts as empty, and usernames are lower-cased the same way
        // as at create.
        Set<String> users = (resource.getActions().getUsers() == null ? new HashSet<>()
                : resource.getActions().getUsers().keySet().stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet()));
        Set<String> groups = (resource.getActions().getGroups() == null ? new HashSet<>() : resource.getActions().getGroups().keySet());
        validateUsersAndGroupsExist(users, groups);
    }

    private void validateUsersAndGroupsExist(Set<String> users, Set<String> groups) {
        // Compares counts: storage must return one user per requested name. Example: {"a", "b"}
        // with only "a" stored gives 1 ≠ 2 and throws IllegalArgumentException.
        if (userStorageService.findUsersByUsernames(users).size() != users.size()) {
            throw new IllegalArgumentException("Not all users in permission actions exist");
        }
        if (groupStorageService.findGroupsByNames(groups).size() != groups.size()) {
            throw new IllegalArgumentException("Not all groups in permission actions exist");
        }
    }

    private void assertValidPermission(PermissionSpec permissionSpec) {
        // Makes sure the name is not null
        ArgUtils.requireNonBlank(permissionSpec.getName(), PERMISSION_NAME_BLANK_ERROR);
        NameValidator.validate(permissionSpec.getName()).ifPresent(errorMsg -> {
            throw new IllegalArgumentException(errorMsg);
        });
        if (permissionSpec.getResources() != null) {
            // Each resource is checked under its map key.
            permissionSpec.getResources().forEach(this::assertValidResourceTarget);
        }
    }

    private void assertValidResourceTarget(String key, Resource resource) {
        // The blank check uses the map key, while the legacy type is worked out from the
        // resource's own type field.
        ArgUtils.requireNonBlank(key, "Permission resource type cannot be blank");
        Optional<ResourceType> type = permissionConverter.toLegacyResourceType(resource.getResourceType());
        // A resource type with no legacy equivalent skips the pattern check.
        type.ifPresent(resourceType -> assertNoAntPatternInTarget(resource, resourceType));
    }

    private void assertNoAntPatternInTarget(Resource resource, ResourceType type) {
        // Only the legacy BUILD, REPO and RELEASE_BUNDLE types ban patterns; all other types
        // return here.
        if (!type.equals(ResourceType.BUILD) && !type.equals(ResourceType.REPO) && !type.equals(ResourceType.RELEASE_BUNDLE)) {
            return;
        }

        Map<String, TargetPatterns> targets = resource.getTargets();
        if (targets == null) {
            return;
        }
        // Target names are the map keys. Example: "libs-*" is rejected for a repo resource and
        // "libs-release" is accepted.
        targets.forEach((name, target) -> ArgUtils.requireSatisfies(name, targetName -> !antPathMatcher.isPattern(targetName),
                "Target cannot contain ant patterns: " + name));
    }

    private String getLoggedInName() {
        // Name of the principal reported by the authentication service.
        return authenticationService.getLoggedInPrincipal().getName();
    }

    /**
     * Returns false for an access admin. Otherwise it returns true unless the caller is the
     * project admin of the project named "default".
     */
    private boolean isNotAdmin() {
        if (authorizationService.isAdmin()) {
            return false; // user is Access Admin
        }
        // The guard avoids looking up the name when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("User {} is not admin, checking if project or access admin",
                    authorizationService.getLoggedInName().orElse("UNKNOWN USER"));
        }
        return !projectAdminAuthenticator.isLoggedInProjectAdmin("default"); // not project admin
    }

    /**
     * Always throws, so callers need no return statement after it.
     */
    private static void throwForbiddenExceptionAndPrintDebugLog(String message) {
        log.debug(message);
        throw new ForbiddenException(message);
    }

    /**
     * Begins a transaction with a default definition, so an existing transaction is joined. The
     * body's result is returned only after commit. An exception from the body triggers a rollback
     * and is rethrown unchanged, and commit is skipped.
     */
    public <T> T transactionWrapper(Supplier<T> transactionBody) {
        TransactionStatus tx = getTransactionStatus();
        T res;
        try {
            res = transactionBody.get();
        } catch (Exception e) {
            transactionManager.rollback(tx);
            throw e;
        }
        transactionManager.commit(tx);
        return res;
    }

    @Nonnull
    private TransactionStatus getTransactionStatus() {
        // Default settings: required propagation, the store's default isolation, and not
        // read-only.
        DefaultTransactionDefinition txDef = new DefaultTransactionDefinition();
        return transactionManager.getTransaction(txDef);
    }

    /**
     * Builds a principal-to-actions view for one target. It loads the matching permissions, merges
     * the actions of every resource they contain per user and per group, gives all admin users and
     * groups ALL_ACTIONS, and then passes each group's merged actions on to its associated users.
     * Example: user u with [READ] in a group holding [WRITE] ends with {READ, WRITE}.
     */
    public EffectivePermissions getEffectivePermissions(
            String target, String subResource, String resourceType, boolean isLocalRepo) {
        ArgUtils.requireNonBlank(target, "Target cannot be blank");
        ArgUtils.requireNonBlank(subResource, "SubResource cannot be blank");
        ArgUtils.requireNonBlank(resourceType, "Resource type cannot be blank");
        List<Permission> permissions = permissionStorageService.getEffectivePermissions(target, subResource, resourceType, isLocalRepo);
        log.debug("Found effective permissions: {}", permissions);
        // ConcurrentHashMap supplies the atomic putIfAbsent and computeIfPresent that
        // setActionsByPrincipal uses to merge sets.
        ConcurrentHashMap<String, Set<Action>> usersToActions = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, Set<Action>> groupsToActions = new ConcurrentHashMap<>();
        // Every resource of each returned permission is merged, whatever its resource type.
        permissions.stream()
                .flatMap(p -> p.getResources().values().stream())
                .map(Resource::getActions)
                .forEach(actions -> actionsToUsersGroupsActions(actions, usersToActions, groupsToActions));
        log.debug("Effective permissions users actions {}", usersToActions);
        log.debug("Effective permissions groups actions {}", groupsToActions);
        addAdminUsers(usersToActions);
        addAdminGroups(groupsToActions);
        // Runs after the admin groups are added, so members of admin groups receive ALL_ACTIONS as
        // well.
        addAssociatedUsersActions(groupsToActions, usersToActions);
        log.debug("Effective permissions all users actions {}", usersToActions);
        log.debug("Effective permissions all groups actions {}", groupsToActions);
        return EffectivePermissions.builder().permissions(permissions)
                .usersToActions(usersToActions)
                .groupsToActions(groupsToActions)
                .build();
    }

    public void deleteResource(String resourceType, String resourceName) {
        // Finds the permissions that reference this resource name under the given type. None found
        // means nothing to delete and no events.
        List<Permission> permissions = permissionStorageService.findPermissionsByResourceTypeResourceName(resourceType, resourceName);
        if (permissions.isEmpty()) {
            return;
        }
        // Deletes in storage first. Each affected permission then gets an upsert event carrying
        // its targets without resourceName.
        permissionStorageService.deleteResource(resourceType, resourceName);
        long newModified = ClockUtils.epochMillis();
        for (Permission permission : permissions) {
            Resource resource = permission.getResources().get(resourceType);
            if (resource != null) {
                // The targets are copied into a HashMap before removal, so the permission read
                // from storage is not modified.
                Map<String, TargetPatterns> mutableTargets = new HashMap<>(resource.getTargets());
                mutableTargets.remove(resourceName);
                Resource updatedResource = resource.toBuilder().targets(mutableTargets).build();
                permissionsCommons.notifyUpsertChanges(updatedResource, newModified, permission);
            }
        }
    }

    /**
     * Returns true when the user's own action set contains every requested action, or when a
     * single group of the caller contains every requested action. Sets are not combined: a request
     * for {READ, WRITE} fails if the user has [READ] and a group has [WRITE]. An unknown
     * permission name gives false.
     */
    @Override
    public boolean hasInternalPermission(String username, Collection<String> groups, String permissionName, String resourceType, Set<Action> actions) {
        try {
            Permission permission = findInternalPermissionByPermName(permissionName);
            Actions origActions = permission.getResources().get(resourceType).getActions();

            Set<Action> userActions = origActions.getUsers().getOrDefault(username, Collections.emptySet());
            boolean userPermission = userActions.containsAll(actions);
            boolean groupPermission = origActions.getGroups().entrySet().stream().anyMatch(pair ->
                    groups.contains(pair.getKey()) && pair.getValue().containsAll(actions));

            return userPermission || groupPermission;
        } catch (PermissionNotFoundException e) {
            return false;
        }
    }

    /**
     * Adds actions for a user or a group according to principalType; any other value, or null,
     * does nothing.
     */
    @Override
    public void addPermissionActionForInternalPermission(String principalName, PermissionPrincipalType principalType, String permissionName, String resourceType, Set<Action> actions) {
        if (principalType == PermissionPrincipalType.USER) {
            permissionStorageService.addPermissionActionForInternalPermissionForUser(principalName, permissionName, resourceType, actions);
        } else if (principalType == PermissionPrincipalType.GROUP) {
            permissionStorageService.addPermissionActionForInternalPermissionForGroup(principalName, permissionName, resourceType, actions);
        }
    }

    /**
     * Removes the entry for a user or a group according to principalType; any other value does
     * nothing.
     */
    @Override
    public void deletePermissionActionForInternalPermission(String principalName, PermissionPrincipalType principalType, String permissionName, String resourceType) {
        if (principalType == PermissionPrincipalType.USER) {
            permissionStorageService.deletePermissionActionForInternalPermissionForUser(principalName, permissionName, resourceType);
        } else if (principalType == PermissionPrincipalType.GROUP) {
            permissionStorageService.deletePermissionActionForInternalPermissionForGroup(principalName, permissionName, resourceType);
        }
    }

    private void addAdminUsers(ConcurrentHashMap<String, Set<Action>> usersToActions) {
        // ALL_ACTIONS is merged into each admin user's existing set, and setActionsByPrincipal
        // copies it, so the shared constant is not modified.
        Set<String> adminUsers = userStorageService.findAdminsNames();
        log.debug("Add admin users {}", adminUsers);
        adminUsers.forEach(user -> setActionsByPrincipal(usersToActions, user, Action.ALL_ACTIONS));
    }

    private void addAdminGroups(ConcurrentHashMap<String, Set<Action>> groupsToActions) {
        // Admin groups get ALL_ACTIONS merged in the same way.
        Set<String> adminGroup = groupStorageService.findAdminGroupNames();
        log.debug("Add admin groups {}", adminGroup);
        adminGroup.forEach(g -> setActionsByPrincipal(groupsToActions, g, Action.ALL_ACTIONS));
    }

    private void addAssociatedUsersActions(Map<String, Set<Action>> groupsToActions, ConcurrentHashMap<String, Set<Action>> usersToActions) {
        // Storage maps each group name to its users. Example: devs → {u1, u2} with devs holding
        // [READ] adds READ to both u1 and u2.
        Map<String, Set<String>> groupsToAssociatedUsers = permissionStorageService.findAssociatedUsernames(groupsToActions.keySet());
        log.debug("Add associated users by groups {}", groupsToAssociatedUsers);
        groupsToAssociatedUsers.forEach((key, value) -> {
            Set<Action> actions = groupsToActions.get(key);
            // A group returned by storage without an entry in groupsToActions is logged and
            // skipped.
            if (actions == null) {
                log.warn("Cant find actions set for group {}", key);
                return;
            }
            value.forEach(user -> setActionsByPrincipal(usersToActions, user, actions));
        });
    }

    private void actionsToUsersGroupsActions(Actions permissionActions, ConcurrentHashMap<String, Set<Action>> actionsByUsers,
                                             ConcurrentHashMap<String, Set<Action>> actionsByGroups) {
        // Users and groups are merged into separate maps, so a user and a group with the same name
        // do not collide.
        permissionActions.getUsers().forEach((user, actions) -> setActionsByPrincipal(actionsByUsers, user, actions));
        permissionActions.getGroups().forEach((group, actions) -> setActionsByPrincipal(actionsByGroups, group, actions));
    }

    /**
     * Merges a principal's actions into the shared map. The first set stored for a principal is a
     * copy of the given one, and later sets for that principal are added into that copy, so the
     * callers' sets (e.g. Action.ALL_ACTIONS) are never changed. For example, user "u" seen with
     * {READ} and then with {WRITE} ends up mapped to one set {READ, WRITE}.
     */
    private static void setActionsByPrincipal(ConcurrentHashMap<String, Set<Action>> actionsByPrincipal, String principal,
                                              Set<Action> actions) {
        if (actionsByPrincipal.putIfAbsent(principal, new HashSet<>(actions)) != null) {
            actionsByPrincipal.computeIfPresent(principal, (p, actionsSet) -> {
                actionsSet.addAll(actions);
                return actionsSet;
            });
        }
    }
}
