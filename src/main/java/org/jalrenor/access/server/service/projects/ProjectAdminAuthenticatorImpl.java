/*
 * Decides whether the current caller may act as a project admin, manage a project's members or
 * resources, or act as a security admin, and lists the projects where the caller is an admin or a
 * member. Every decision starts from the logged-in principal. Global admins pass at once. Everyone
 * else is checked through direct user roles, group roles, extra groups carried by the
 * authentication, and project role scopes on an AccessPrincipal. Feature switches choose between
 * the V2 services, which answer for many projects per call, and the legacy services, which are
 * asked once per project. The assert methods throw ForbiddenException, while the is, get and can
 * methods return a result instead.
 */
package org.jalrenor.access.server.service.projects;

import com.google.common.collect.ImmutableCollection;

import jakarta.annotation.Nonnull;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.PermissionScope;
import org.jalrenor.access.common.PermissionScopeMatcher;
import org.jalrenor.access.common.PermissionScopeResourceType;
import org.jalrenor.access.common.ScopeContainer;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.mapping.cache.UserCachingRepo;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class ProjectAdminAuthenticatorImpl implements ProjectAdminAuthenticator {

    /**
     * Format arguments are the caller's name, then the project key.
     */
    private static final String PRJ_ADMIN_MANAGE_RESOURCES_ERR = "User `%s` can't manage resources in project `%s`";
    private static final String PRJ_ADMIN_MANAGE_MEMBERS_ERR = "User `%s` can't manage members in project `%s`";
    /**
     * Role name matched in user roles, group roles and project role scopes; the own-role check in
     * assertLoggedInCanManageMembers compares it case-sensitively, while the anonymous check
     * ignores case.
     */
    private static final String PROJECT_ADMIN = "Project Admin";

    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final ProjectUserService projectUserService;
    private final ProjectUserServiceV2 projectUserServiceV2;
    private final ProjectGroupService projectGroupService;
    private final ProjectGroupServiceV2 projectGroupServiceV2;
    private final ProjectRepository projectRepository;
    private final ProjectRepositoryV2 projectRepositoryV2;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;
    private final UserStorageService userStorageService;
    private final UserCachingRepo userCachingRepo;
    private final GroupStorageService groupStorageService;
    private final GroupCachingRepo groupCachingRepo;

    public ProjectAdminAuthenticatorImpl(AuthorizationService authorizationService, AuthenticationService authenticationService, ProjectUserService projectUserService,
                                         ProjectUserServiceV2 projectUserServiceV2, ProjectGroupServiceV2 projectGroupServiceV2,
                                         ProjectGroupService projectGroupService, ProjectRepository projectRepository,
                                         ProjectRepositoryV2 projectRepositoryV2,
                                         ProjectV2EnabledEntitiesUtils enabledEntities, UserStorageService userStorageService,
                                         UserCachingRepo userCachingRepo, GroupStorageService groupStorageService, GroupCachingRepo groupCachingRepo) {
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
        this.projectUserService = projectUserService;
        this.projectUserServiceV2 = projectUserServiceV2;
        this.projectGroupServiceV2 = projectGroupServiceV2;
        this.projectGroupService = projectGroupService;
        this.projectRepository = projectRepository;
        this.projectRepositoryV2 = projectRepositoryV2;
        this.enabledEntities = enabledEntities;
        this.userStorageService = userStorageService;
        this.userCachingRepo = userCachingRepo;
        this.groupStorageService = groupStorageService;
        this.groupCachingRepo = groupCachingRepo;
    }

    @Override
    public void assertLoggedInProjectAdmin(String projectKey) {
        // First must be valid logged in user
        authorizationService.assertAuthenticated();
        // A global admin always passes here, because getLoggedInProjectsAdmin hands the requested
        // key straight back to them, even when the project does not exist.
        if (!isLoggedInProjectAdmin(projectKey)) {
            throw noProjectAdminException(projectKey);
        }
    }

    @Override
    public boolean isLoggedInProjectAdmin(String projectKey) {
        // Wraps the single key in a set and reports whether it survives the batch lookup; a null
        // key makes Set.of throw NullPointerException.
        return !getLoggedInProjectsAdmin(Set.of(projectKey)).isEmpty();
    }

    /**
     * Checks run in a fixed order: a caller who is not logged in gets an empty set, and a global
     * admin gets the argument back unfiltered. Otherwise unknown keys are dropped, and the batch
     * path runs only when both users V2 and groups V2 are enabled. Example: a request for {A, B,
     * Z} where Z does not exist returns {A, B, Z} to a global admin, while a non-admin is tested
     * only on {A, B}.
     */
    @Override
    public Set<String> getLoggedInProjectsAdmin(Set<String> projectKeys) {
        if (authorizationService.getLoggedIn().isEmpty()) {
            return Collections.emptySet();
        }

        if (authorizationService.isAdmin()) {
            return projectKeys;
        }

        // Unknown keys are removed before any role lookup, so a project that does not exist never
        // appears in a non-admin result.
        projectKeys = filterExistingProjectKeys(projectKeys);

        if (enabledEntities.isUsersV2Enabled() && enabledEntities.isGroupsV2Enabled()) {
            return getLoggedInProjectsAdminBatch(projectKeys);
        }

        return getLoggedInProjectsAdminLegacy(projectKeys);
    }

    private Set<String> getLoggedInProjectsAdminBatch(Set<String> projectKeys) {
        // When user permissions apply, the username and its group names are fetched once and
        // reused by both V2 queries. Otherwise only the authentication's extra groups and the
        // project role scopes can grant admin.
        if (authenticationService.userPermissionsApply()) {
            // Get user + group names once, use for both lookups
            String username = authenticationService.getLoggedInPrincipal().getName();
            List<String> userGroupNames = projectUserServiceV2.getUserGroupNames(username);
            return getLoggedInProjectsAdminBatch(projectKeys, username, userGroupNames);
        } else {
            HashSet<String> res = new HashSet<>();
            addAdditionalGroupsAdmin(projectKeys, res);
            getScopeAdminProjectKeys().stream().filter(projectKeys::contains).forEach(res::add);
            return res;
        }
    }

    /**
     * Each source returns every project it grants, regardless of the request, so each stream is
     * filtered by projectKeys before being added. The HashSet merges a key that is found through
     * more than one source.
     */
    private Set<String> getLoggedInProjectsAdminBatch(Set<String> projectKeys, String username, List<String> userGroupNames) {
        HashSet<String> res = new HashSet<>();

        // Requested projects where the user has the Project Admin role
        projectUserServiceV2.getAllProjectsByGlobalRoleAndUser(PROJECT_ADMIN, username)
                .stream().filter(projectKeys::contains).forEach(res::add);

        // Requested projects where the user is admin through one of his groups
        projectUserServiceV2.getAllProjectsWhereUserIsAdminByGroup(username, userGroupNames)
                .stream().filter(projectKeys::contains).forEach(res::add);

        // Additional groups from Principal
        addAdditionalGroupsAdmin(projectKeys, res);

        // Scope admin
        getScopeAdminProjectKeys().stream().filter(projectKeys::contains).forEach(res::add);

        return res;
    }

    /**
     * Extra groups come from the authentication, not from stored membership. The group service
     * also receives the requested keys, yet its map values are filtered again, so only requested
     * keys reach res. The query is skipped when there are no extra groups.
     */
    private void addAdditionalGroupsAdmin(Set<String> projectKeys, Set<String> res) {
        Set<String> addGroups = authenticationService.additionalGroups();
        if (!addGroups.isEmpty()) {
            projectGroupServiceV2.getAllProjectsByGlobalRoleGroups(PROJECT_ADMIN, List.copyOf(addGroups), projectKeys)
                    .values().stream().flatMap(Collection::stream)
                    .filter(projectKeys::contains).forEach(res::add);
        }
    }

    /**
     * Per-key path: for each key it asks about the caller's direct role and group role, then each
     * extra group, then the scope keys. The cache flag is read once from the project repository
     * and passed to every legacy call. Lookups grow with the number of keys times the number of
     * extra groups.
     */
    private Set<String> getLoggedInProjectsAdminLegacy(Set<String> projectKeys) {
        HashSet<String> res = new HashSet<>();
        boolean ignoreCache = projectRepository.shouldIgnoreCache();

        if (authenticationService.userPermissionsApply()) {
            Principal principal = authenticationService.getLoggedInPrincipal();
            for (String projectKey : projectKeys) {
                if (isProjectAdmin(projectKey, principal, ignoreCache) || isProjectAdminByGroup(projectKey, principal, ignoreCache)) {
                    res.add(projectKey);
                }
            }
        }
        // Get scope admin keys once per batch
        Set<String> scopeAdminKeys = getScopeAdminProjectKeys();
        for (String projectKey : projectKeys) {
            // anyMatch stops at the first extra group that is admin of this key; the extra groups
            // are fetched again for each key.
            if (authenticationService.additionalGroups().stream().anyMatch(group -> isGroupProjectAdmin(projectKey, group, ignoreCache))) {
                res.add(projectKey);
            }
            if (scopeAdminKeys.contains(projectKey)) {
                res.add(projectKey);
            }
        }
        return res;
    }

    /**
     * Only effective scopes of an AccessPrincipal that start with "project:" are parsed. Each one
     * is tested against a READ scope built for every requested key, and the target of a matching
     * scope, the key itself, is collected. Example: keys {A, B} with one project scope that
     * matches only A's read scope give {A}. Any other principal type gives an empty set.
     */
    @Override
    public Set<String> getProjectsByScopeToken(Set<String> projectKeys) {
        // Collect the given project keys that the token's project scopes grant read on
        Set<String> results = new HashSet<>();
        Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
        if (loggedInPrincipal instanceof AccessPrincipal) {
            ImmutableCollection<String> effectiveScopes = ((AccessPrincipal) loggedInPrincipal).getEffectiveScopes();
            effectiveScopes.stream()
                    .filter(scope -> scope.startsWith("project:"))
                    .map(PermissionScopeMatcher::parse)
                    .forEach(scopeMatcher -> projectKeys.stream()
                            .map(pk -> PermissionScope.create(PermissionScopeResourceType.PROJECT, pk, Action.READ))
                            .filter(scopeMatcher::matches)
                            .forEach(p -> results.add(p.getTarget())));
        }
        return results;
    }

    /**
     * The V2 group service ignores the cache flag; only the legacy service receives it.
     */
    private boolean isGroupProjectAdmin(String projectKey, String group, boolean ignoreCache) {
        if (enabledEntities.isGroupsV2Enabled()) {
            return projectGroupServiceV2.isProjectAdmin(projectKey, group);
        }
        return projectGroupService.isProjectAdmin(projectKey, group, ignoreCache);
    }

    /**
     * Group-based admin check for the user's name, routed by the users V2 switch.
     */
    private boolean isProjectAdminByGroup(String projectKey, Principal principal, boolean ignoreCache) {
        if (enabledEntities.isUsersV2Enabled()) {
            return projectUserServiceV2.isProjectAdminByGroup(projectKey, principal.getName());
        }
        return projectUserService.isProjectAdminByGroup(projectKey, principal.getName(), ignoreCache);
    }

    /**
     * Direct role check for the user's name, routed by the users V2 switch; the legacy service
     * also gets the cache flag.
     */
    private boolean isProjectAdmin(String projectKey, Principal principal, boolean ignoreCache) {
        if (enabledEntities.isUsersV2Enabled()) {
            return projectUserServiceV2.isProjectAdmin(projectKey, principal.getName());
        }
        return projectUserService.isProjectAdmin(projectKey, principal.getName(), ignoreCache);
    }

    /**
     * Group memberships only need the plain manage-members check. For users, the anonymous check
     * runs before the global admin shortcut, so even a global admin cannot give the anonymous user
     * the Project Admin role. A project admin must also have manage-members permission on the
     * project.
     */
    public void assertLoggedInCanManageMembers(String projectKey, Map<String, ProjectMembership> members, boolean isGroup) {
        if (isGroup) {
            assertLoggedInCanManageMembers(projectKey);
            return;
        }
        if (hasAnonymousProjectAdmin(members)) {
            throw new ForbiddenException("Cannot assign anonymous user with project admin role");
        }
        if (authorizationService.isAdmin()) {
            return;
        }
        if (!isLoggedInProjectAdmin(projectKey)) {
            throw noProjectAdminException(projectKey);
        }
        if (!canManageMembers(projectKey)) {
            throw new ForbiddenException(String.format(PRJ_ADMIN_MANAGE_MEMBERS_ERR, authenticationService.getLoggedInPrincipal().getName(), projectKey));
        }
        // If the submitted map has an entry for the caller, that entry must still list Project
        // Admin, so a project admin cannot drop their own role. A map without the caller's entry
        // passes this check.
        String loggedInProjectAdmin = authenticationService.getLoggedInPrincipal().getName();
        ProjectMembership currentMember = members.get(loggedInProjectAdmin);
        if (currentMember != null && !currentMember.getRoles().contains(ProjectAdminAuthenticatorImpl.PROJECT_ADMIN)) {
            throw new ForbiddenException(String.format("Project `%s` admin [`%s`] cannot remove his own project admin role", projectKey, authenticationService.getLoggedInPrincipal().getName()));
        }
    }

    private boolean canManageMembers(String projectKey) {
        if (enabledEntities.isUsersV2Enabled()) {
            return projectUserServiceV2.canManageMembers(projectKey);
        }
        return projectUserService.canManageMembers(projectKey);
    }

    /**
     * Looks up the entry keyed "anonymous"; a missing entry, or one whose roles are null, counts
     * as having no roles.
     */
    private boolean hasAnonymousProjectAdmin(Map<String, ProjectMembership> members) {
        return Optional.ofNullable(members.get("anonymous")).map(ProjectMembership::getRoles)
                .orElse(Collections.emptyList())
                .stream()
                .anyMatch(role -> PROJECT_ADMIN.equalsIgnoreCase(role));
    }

    /**
     * Both failure cases, not admin of the project and project not allowing member management,
     * share one message.
     */
    @Override
    public void assertLoggedInCanManageMembers(String projectKey) {
        if (authorizationService.isAdmin()) {
            return;
        }
        if (isLoggedInProjectAdmin(projectKey) && canManageMembers(projectKey)) {
            return;
        }
        throw new ForbiddenException(String.format(PRJ_ADMIN_MANAGE_MEMBERS_ERR, authenticationService.getLoggedInPrincipal().getName(), projectKey));
    }

    /**
     * Resource permission is checked before admin status, so a project that disallows resource
     * management gives the resources message even to a caller who is not its admin.
     */
    @Override
    public void assertLoggedInCanManageResource(String projectKey) {
        if (authorizationService.isAdmin()) {
            return;
        }
        if (!canManageResources(projectKey)) {
            throw new ForbiddenException(String.format(PRJ_ADMIN_MANAGE_RESOURCES_ERR, authenticationService.getLoggedInPrincipal().getName(), projectKey));
        }
        if (!isLoggedInProjectAdmin(projectKey)) {
            throw noProjectAdminException(projectKey);
        }
    }

    private boolean canManageResources(String projectKey) {
        if (enabledEntities.isUsersV2Enabled()) {
            return projectUserServiceV2.canManageResources(projectKey);
        }
        return projectUserService.canManageResources(projectKey);
    }

    /**
     * Builds the caller's admin projects from all keys, then passes for a global admin or when at
     * least one of those projects allows member management. Example: a caller who administers A
     * and B, where only B allows managing members, passes; if neither allows it, a
     * ForbiddenException is thrown.
     */
    @Override
    public void assertAnyProjectAdminWithManageMembers() {
        List<String> allProjectKeys = getAllProjectKeys();
        Set<String> loggedInProjectsAdmin = getLoggedInProjectsAdmin(new HashSet<>(allProjectKeys));
        if (!authorizationService.isAdmin() && getAllProjectKeys().stream()
                .noneMatch(projectKey -> loggedInProjectsAdmin.contains(projectKey) && canManageMembers(projectKey))) {
            throw new ForbiddenException(String.format("User `%s` is not project admin with manage members", authenticationService.getLoggedInPrincipal().getName()));
        }
    }

    /**
     * Every all-projects check and the existing-key filter take their key list from here, using
     * the V2 repository when projects V2 is enabled.
     */
    private List<String> getAllProjectKeys() {
        if (enabledEntities.isProjectV2Enabled()) {
            return projectRepositoryV2.getAllProjectKeys();
        }
        return projectRepository.getAllProjectKeys();
    }

    /**
     * Passes for a global admin or for anyone who administers at least one existing project.
     */
    @Override
    public void assertAnyProjectAdmin() {
        if (authorizationService.isAdmin()) {
            return;
        }
        List<String> allProjectKeys = getAllProjectKeys();
        Set<String> loggedInProjectsAdmin = getLoggedInProjectsAdmin(new HashSet<>(allProjectKeys));
        if (CollectionUtils.isEmpty(loggedInProjectsAdmin)) {
            throw new ForbiddenException(String.format("User `%s` is not a project admin", authenticationService.getLoggedInPrincipal().getName()));
        }
    }

    /**
     * Built here but thrown by the caller; the message text reads the logged-in principal's name.
     */
    @Nonnull
    private ForbiddenException noProjectAdminException(String project) {
        return new ForbiddenException(String.format("User `%s` is not project `%s` admin",
                authenticationService.getLoggedInPrincipal().getName(), project));
    }

    /**
     * Sources are tried in order: the global admin flag, then the user's custom data or groups
     * when user permissions apply, and finally the authentication's extra groups.
     */
    @Override
    public boolean isLoggedInSecurityAdmin() {
        if (authorizationService.isAdmin()) {
            return true;
        }
        if (authenticationService.userPermissionsApply()) {
            Principal principal = authenticationService.getLoggedInPrincipal();
            if (isSecurityAdmin(principal.getName())) {
                return true;
            }
        }
        return isGroupSecurityAdmin(authenticationService.additionalGroups());
    }

    @Override
    public Collection<ProjectMembershipAdmin> getLoggedInProjectMembership(Set<String> projectKeys) {
        // The filtered set is handed on and then shrunk by
        // getLoggedInProjectMembershipForProjectKeys as it removes the keys it has handled.
        projectKeys = filterExistingProjectKeys(projectKeys);
        return getLoggedInProjectMembershipForProjectKeys(projectKeys);
    }

    @Override
    public Collection<ProjectMembershipAdmin> getLoggedInAllProjectMembership() {
        Set<String> projectKeys = new HashSet<>(getAllProjectKeys());
        return getLoggedInProjectMembershipForProjectKeys(projectKeys);
    }

    /**
     * Projects the caller administers get an entry with the security admin flag and true. These
     * keys are then removed from projectKeys, so later stages see only the rest. Example: for keys
     * {A, B, C} where the caller administers A, A gets an admin entry and {B, C} remain. A
     * security admin then gets entries for both; anyone else gets entries only for the projects
     * where they are a member.
     */
    private Collection<ProjectMembershipAdmin> getLoggedInProjectMembershipForProjectKeys(Set<String> projectKeys) {
        boolean isSecurityAdmin = isLoggedInSecurityAdmin();
        // Fast path for a logged-in user who is not a global admin, under projects V2 with user
        // permissions. The username and groups are fetched once and shared by the admin and
        // membership lookups, without the users and groups V2 switches that
        // getLoggedInProjectsAdmin checks.
        if (enabledEntities.isProjectV2Enabled() && !authorizationService.getLoggedIn().isEmpty() && !authorizationService.isAdmin()
                && authenticationService.userPermissionsApply()) {
            String username = authenticationService.getLoggedInPrincipal().getName();
            List<String> userGroupNames = projectUserServiceV2.getUserGroupNames(username);
            Set<String> loggedInProjectsAdmin = getLoggedInProjectsAdminBatch(projectKeys, username, userGroupNames);
            Set<ProjectMembershipAdmin> res = loggedInProjectsAdmin.stream().map(p -> new ProjectMembershipAdmin(p, isSecurityAdmin, true)).collect(Collectors.toSet());
            projectKeys.removeAll(loggedInProjectsAdmin);
            if (isSecurityAdmin) {
                projectKeys.stream().map(p -> new ProjectMembershipAdmin(p, true, false)).forEach(res::add);
                return res;
            }
            addMembershipForProjectKeysV2Batch(projectKeys, res, username, userGroupNames);
            return res;
        }
        // General path for global admins, callers who are not logged in, callers without user
        // permissions, and setups where projects V2 is off.
        Set<String> loggedInProjectsAdmin = getLoggedInProjectsAdmin(projectKeys);
        Set<ProjectMembershipAdmin> res = loggedInProjectsAdmin.stream().map(p -> new ProjectMembershipAdmin(p, isSecurityAdmin, true)).collect(Collectors.toSet());
        projectKeys.removeAll(loggedInProjectsAdmin);
        if (isSecurityAdmin) {
            projectKeys.stream().map(p -> new ProjectMembershipAdmin(p, true, false)).forEach(res::add);
            return res;
        }
        if (enabledEntities.isProjectV2Enabled()) {
            addMembershipForProjectKeysV2Batch(projectKeys, res);
        } else {
            addMembershipForProjectKeysLegacy(projectKeys, res);
        }
        return res;
    }

    /**
     * Without user permissions, only the authentication's extra groups can grant membership.
     */
    private void addMembershipForProjectKeysV2Batch(Set<String> projectKeys, Set<ProjectMembershipAdmin> res) {
        if (authenticationService.userPermissionsApply()) {
            String username = authenticationService.getLoggedInPrincipal().getName();
            List<String> userGroupNames = projectUserServiceV2.getUserGroupNames(username);
            addMembershipForProjectKeysV2Batch(projectKeys, res, username, userGroupNames);
        } else {
            addAdditionalGroupsMembership(projectKeys, res);
        }
    }

    /**
     * Direct projects and via-group projects are merged. Matching keys get a non-admin entry and
     * are then removed, so the extra-groups query only looks at keys that still have no access.
     */
    private void addMembershipForProjectKeysV2Batch(Set<String> projectKeys, Set<ProjectMembershipAdmin> res,
                                                     String username, List<String> userGroupNames) {
        Set<String> memberProjects = new HashSet<>(projectUserServiceV2.getAllProjectsByUser(username));
        memberProjects.addAll(projectUserServiceV2.getAllProjectsByUserViaGroups(username, userGroupNames));
        projectKeys.stream()
                .filter(memberProjects::contains)
                .forEach(pk -> res.add(new ProjectMembershipAdmin(pk, false, false)));
        // Remove found keys — remaining are groups-only or no access
        projectKeys.removeAll(memberProjects);
        addAdditionalGroupsMembership(projectKeys, res);
    }

    /**
     * Skips the group query when the authentication carries no extra groups, and adds entries only
     * for requested keys.
     */
    private void addAdditionalGroupsMembership(Set<String> projectKeys, Set<ProjectMembershipAdmin> res) {
        Set<String> addGroups = authenticationService.additionalGroups();
        if (!addGroups.isEmpty()) {
            Set<String> groupMemberProjects = new HashSet<>(projectGroupServiceV2.getAllProjectsByGroups(addGroups));
            projectKeys.stream()
                    .filter(groupMemberProjects::contains)
                    .forEach(pk -> res.add(new ProjectMembershipAdmin(pk, false, false)));
        }
    }

    /**
     * The user is checked per key first. Then every key, including any already added, is checked
     * again against each extra group.
     */
    private void addMembershipForProjectKeysLegacy(Set<String> projectKeys, Set<ProjectMembershipAdmin> res) {
        if (authenticationService.userPermissionsApply()) {
            for (String projectKey : projectKeys) {
                Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
                if (isAnyProjectMember(projectKey, loggedInPrincipal)) {
                    res.add(new ProjectMembershipAdmin(projectKey, false, false));
                }
            }
        }

        for (String projectKey : projectKeys) {
            if (authenticationService.additionalGroups().stream().anyMatch(group -> isGroupProjectMember(projectKey, group))) {
                res.add(new ProjectMembershipAdmin(projectKey, false, false));
            }
        }
    }

    /**
     * The projects V2 switch picks the service pair. Direct membership is asked first, and group
     * membership only when that fails.
     */
    private boolean isAnyProjectMember(String projectKey, Principal loggedInPrincipal) {
        boolean projectV2Enabled = enabledEntities.isProjectV2Enabled();
        return projectV2Enabled && (projectUserServiceV2.isProjectMember(projectKey, loggedInPrincipal.getName()) || projectUserServiceV2.isProjectMemberByGroup(projectKey, loggedInPrincipal.getName()))
                ||
                !projectV2Enabled && (projectUserService.isProjectMember(projectKey, loggedInPrincipal.getName()) || projectUserService.isProjectMemberByGroup(projectKey, loggedInPrincipal.getName()));
    }

    private boolean isGroupProjectMember(String projectKey, String group) {
        if (enabledEntities.isGroupsV2Enabled()) {
            return projectGroupServiceV2.isProjectMember(projectKey, group);
        }
        return projectGroupService.isProjectMember(projectKey, group);
    }

    /**
     * Returns a new set holding only the requested keys found in the repository list, leaving the
     * argument untouched; List.contains scans the list once for each key.
     */
    private Set<String> filterExistingProjectKeys(Set<String> projectKeys) {
        List<String> allProjectKeys = getAllProjectKeys();
        return projectKeys.stream().filter(allProjectKeys::contains).collect(Collectors.toSet());
    }

    @Override
    public void assertAdminOrProjectAdminWithManageResource(String projectKey) {
        // A blank key or "default" can only be handled by a global admin; any other key goes
        // through the resource-management check.
        if (StringUtils.isBlank(projectKey) || "default".equals(projectKey)) {
            authorizationService.assertAdmin();
        } else {
            assertLoggedInCanManageResource(projectKey);
        }
    }

    public boolean canAdminOrProjectAdminManageResources(String projectKey) {
        // Any exception thrown by the assertion, not only ForbiddenException, is turned into
        // false.
        try {
            assertAdminOrProjectAdminWithManageResource(projectKey);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Collects keys from project role scopes whose roles include Project Admin; a scope with no
     * extractable key adds nothing. A principal that is not an AccessPrincipal gives an empty set.
     */
    private Set<String> getScopeAdminProjectKeys() {
        if (authenticationService.getLoggedInPrincipal() instanceof AccessPrincipal principal) {
            return principal.getEffectiveScopes().stream()
                    .filter(ScopeContainer::isProjectRoleScope)
                    .filter(scope -> ScopeContainer.extractRolesFromProjectRoleScope(scope).contains(PROJECT_ADMIN))
                    .flatMap(scope -> ScopeContainer.extractProjectKeyFromProjectRoleScope(scope).stream())
                    .collect(Collectors.toSet());
        }
        return Set.of();
    }

    /**
     * The user counts as a security admin if any configured custom-data key holds the configured
     * value; Objects.equals also matches when both values are null. Group membership is checked
     * only when no entry matches.
     */
    private boolean isSecurityAdmin(String name) {
        CustomData userCustomData = userStorageService.getUserCustomData(name);
        for (Map.Entry<String, String> secAdminCustomData : ProjectUtils.securityAdminCustomData.entrySet()) {
            CustomDatum customDatum = userCustomData.get(secAdminCustomData.getKey());
            if (customDatum != null && Objects.equals(customDatum.getValue(), secAdminCustomData.getValue())) {
                return true;
            }
        }
        return isSecurityAdminByGroup(name);
    }

    /**
     * A name with no cached id cannot belong to any group, so false is returned without a
     * membership query.
     */
    private boolean isSecurityAdminByGroup(String name) {
        Optional<Long> userId = userCachingRepo.getUserIdByName(name);
        if (userId.isEmpty()) {
            return false;
        }
        return userStorageService.isUserMemberOf(userId.get(), getSecurityAdminGroupIds());
    }

    /**
     * Finds groups marked by the security admin custom data and turns their names into ids; names
     * without an id are dropped by Optional::stream.
     */
    private Set<Long> getSecurityAdminGroupIds() {
        Set<String> groupNames = groupStorageService.findGroupNamesByCustomData(ProjectUtils.securityAdminCustomData, false);
        return groupCachingRepo.getGroupIdsByNames(groupNames).values().stream()
                .flatMap(Optional::stream)
                .collect(Collectors.toSet());
    }

    /**
     * True when any given group name is among the security admin groups; an empty set always gives
     * false.
     */
    public boolean isGroupSecurityAdmin(Set<String> groups) {
        return groupStorageService.findGroupNamesByCustomData(ProjectUtils.securityAdminCustomData, false).stream()
                .anyMatch(groups::contains);
    }
}
