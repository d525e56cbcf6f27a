package org.jalrenor.access.server.service.projects;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.mapping.cache.UserCachingRepo;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.auth.PlatformAdminsCache;
import org.jalrenor.access.server.service.db.ProjectGroupsStorageService;
import org.jalrenor.access.server.service.db.ProjectUsersStorageService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.db.mappers.ProjectV2MembersMapper;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Service;

/**
 * Project user service backed by per-project membership rows in ProjectUsersStorageService.
 * Group-based checks go through ProjectGroupsStorageService, and platform admins come from
 * PlatformAdminsCache.
 */
@Slf4j
@Service
public class ProjectUserServiceV2 {

    private final ProjectUsersStorageService storage;
    private final ProjectV2MembersMapper mapper;
    private final UserCachingRepo userCachingRepo;
    private final UserStorageService userStorageService;
    private final ProjectGroupsStorageService projectGroupsStorageService;
    private final ProjectsV2ConfigChangeDispatcher configChangeDispatcher;
    private final ProjectV2EnabledEntitiesUtils enabledEntitiesUtils;
    private final ProjectRoleServiceV2 projectRoleServiceV2;
    private final ProjectFeatureAdoption projectFeatureAdoption;
    private final ProjectsV2SecurityChangeDispatcher<ProjectMembershipModel> projectsV2SecurityChangeDispatcher;
    private final PlatformAdminsCache platformAdminsCache;
    private final ProjectsStorageService projectsStorageService;

    public ProjectUserServiceV2(
            ProjectUsersStorageService storage,
            ProjectV2MembersMapper mapper,
            UserCachingRepo userCachingRepo,
            UserStorageService userStorageService,
            ProjectGroupsStorageService projectGroupsStorageService,
            ProjectsV2ConfigChangeDispatcher configChangeDispatcher,
            ProjectV2EnabledEntitiesUtils enabledEntitiesUtils,
            ProjectRoleServiceV2 projectRoleServiceV2,
            ProjectFeatureAdoption projectFeatureAdoption,
            ProjectsV2SecurityChangeDispatcher<ProjectMembershipModel> projectsV2SecurityChangeDispatcher,
            PlatformAdminsCache platformAdminsCache,
            ProjectsStorageService projectsStorageService
    ) {
        this.storage = storage;
        this.mapper = mapper;
        this.userCachingRepo = userCachingRepo;
        this.userStorageService = userStorageService;
        this.projectGroupsStorageService = projectGroupsStorageService;
        this.configChangeDispatcher = configChangeDispatcher;
        this.enabledEntitiesUtils = enabledEntitiesUtils;
        this.projectRoleServiceV2 = projectRoleServiceV2;
        this.projectFeatureAdoption = projectFeatureAdoption;
        this.projectsV2SecurityChangeDispatcher = projectsV2SecurityChangeDispatcher;
        this.platformAdminsCache = platformAdminsCache;
        this.projectsStorageService = projectsStorageService;
    }

    /**
     * Current rows are read before storage.set so the security dispatcher receives both before and
     * after state. existingUsers holds null for each name that has no stored row yet. The write
     * always happens. Change events and adoption tracking are sent only when users V2 is enabled.
     */
    public Map<String, ProjectMembership> upsert(String projectKey, Map<String, ProjectMembership> users) {
        List<ProjectMembershipModel> existingUsers = users.keySet().stream()
                .map(user -> storage.get(projectKey, user).orElse(null)).toList();
        List<ProjectMembershipModel> newUsers = mapper.toProjectMembershipModelList(projectKey, users);
        List<ProjectMembershipModel> updatedUsers = storage.set(projectKey, newUsers);
        Map<String, ProjectMembership> upsertedUsers = mapper.toProjectMembershipMap(updatedUsers);

        if (isUsersV2Enabled()) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, upsertedUsers.keySet());
            projectsV2SecurityChangeDispatcher.notifyOnUpsertedEntities(SecurityEntityType.projectUsers,
                    existingUsers, updatedUsers, ProjectMembershipModel::getName);
            projectFeatureAdoption.trackAdoptionIncrease(ProjectEntityType.USER, "project_users", true, projectKey, "create");
        }

        return upsertedUsers;
    }

    public Map<String, ProjectMembership> getAll(String projectKey) {
        return mapper.toProjectMembershipMap(storage.getAll(projectKey));
    }

    /**
     * Checks if the project role is in use
     * @param projectKey key of the project
     * @param role name of the role
     * @return true if the role is in use, false otherwise
     */
    public boolean isRoleInUse(String projectKey, String role) {
        // A NotFoundException from storage is reported as the role not being in use.
        try {
            return !storage.getAllUsers(projectKey, role).isEmpty();
        } catch (NotFoundException e) {
            return false;
        }
    }

    public Optional<ProjectMembership> get(String projectKey, String user) {
        return storage.get(projectKey, user).map(mapper::toProjectMembership);
    }

    /**
     * Only names that currently have a row are deleted and reported, and unknown names are
     * silently ignored. storage.delete is called even with an empty set. Events and the adoption
     * decrease are sent only if at least one row existed, and unlike upsert they do not depend on
     * isUsersV2Enabled.
     */
    public void remove(String projectKey, Set<String> users) {
        List<ProjectMembershipModel> usersToDelete = users.stream()
                .map(user -> storage.get(projectKey, user).orElse(null))
                .filter(Objects::nonNull).toList();
        Set<String> existingUsernames = usersToDelete.stream()
                .map(ProjectMembershipModel::getName).collect(Collectors.toSet());
        storage.delete(projectKey, existingUsernames);
        if (!usersToDelete.isEmpty()) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.REMOVE, existingUsernames);
            projectsV2SecurityChangeDispatcher.notifyOnRemovedEntities(SecurityEntityType.projectUsers, usersToDelete);
            projectFeatureAdoption.trackAdoptionDecrease(ProjectEntityType.USER, "project_users", true, projectKey, "delete");
        }
    }

    /**
     * The name is passed to storage exactly as given.
     */
    public boolean isProjectMember(String projectKey, String username) {
        return storage.get(projectKey, username).isPresent();
    }

    /**
     * Any exception is logged at debug level and treated as not a member, so lookup failures deny
     * access.
     */
    public boolean isProjectMemberByGroup(String projectKey, String username) {
        try {
            return isUserContained(projectKey, username, this::getAllGroupsIds);
        } catch (Exception e) {
            log.debug("Failed to check if user is project member by group", e);
            return false;
        }
    }

    /**
     * Any failure resolves to false, the same as not being an admin.
     */
    public boolean isProjectAdminByGroup(String projectKey, String username) {
        try {
            return isUserContained(projectKey, username, key -> getAllRoleGroupsIds(key, "Project Admin"));
        } catch (Exception e) {
            log.debug("Failed to check if user is project admin by group", e);
            return false;
        }
    }

    public boolean isProjectRoleMemberByGroup(String projectKey, String username, String role) {
        try {
            return isUserContained(projectKey, username, key -> getAllRoleGroupsIds(key, role));
        } catch (Exception e) {
            log.debug("Failed to check if user is project role member by group", e);
            return false;
        }
    }

    /**
     * Checks whether user has a specific role on the project directly; see {@link #isProjectRoleMemberByGroup} for groups
     * @param projectKey which project to check
     * @param username which users role to check
     * @param role the role to check
     * @return true if user has the role on the project, false otherwise or on failure
     */
    public boolean isProjectRoleMember(String projectKey, String username, String role) {
        // Storage errors of any kind return false.
        try {
            return storage.isProjectRoleMember(projectKey, username, role);
        } catch (Exception e) {
            log.debug("Failed to check if user is project role member", e);
            return false;
        }
    }

    /**
     * The user id is resolved first. A user without an id, such as a transient user, returns false
     * without any group query.
     */
    private boolean isUserContained(String projectKey, String username, Function<String, Set<Long>> getGroupIdsFunc) {
        Optional<Long> userIdByName = userCachingRepo.getUserIdByName(username);
        if (userIdByName.isEmpty()) {
            // May happen for transient users
            log.debug("Could not find user id for user: {}; is transient user?", username);
            return false;
        }

        Set<Long> groupsIds = getGroupIdsFunc.apply(projectKey);
        return userStorageService.isUserMemberOf(userIdByName.get(), groupsIds);
    }

    @Nonnull
    private Set<Long> getAllGroupsIds(String projectKey) {
        return projectGroupsStorageService.getAllGroupsIds(projectKey);
    }

    @Nonnull
    private Set<Long> getAllRoleGroupsIds(String projectKey, String role) {
        return projectGroupsStorageService.getAllRoleGroupIds(projectKey, role);
    }

    private void publishConfigurationChange(String projectKey, ProjectConfigChangeType changeType, Set<String> data) {
        configChangeDispatcher.publishConfigurationChange(projectKey, changeType, ProjectEntityType.USER, data);
    }

    public boolean isUsersV2Enabled() {
        return enabledEntitiesUtils.isUsersV2Enabled();
    }

    /**
     * Returns set of users which have ProjectAdmin role on this project, includes any admin by system level (excluding super)
     * @param projectKey key of the project
     */
    Set<String> getAllAdminsWithoutSuperUser(String projectKey) {
        // Direct project admins and platform admins are merged, and a name in both sets appears
        // once.
        Set<String> projectAdmins = storage.getAllUsers(projectKey, "Project Admin");
        Set<String> adminUsers = platformAdminsCache.getAdminUsers();
        // the super user is filtered out
        return Stream.concat(projectAdmins.stream(), adminUsers.stream())
                .filter(username -> !"super".equals(username))
                .collect(Collectors.toSet());
    }

    /**
     * Returns set of projects and their respective admins which have ProjectAdmin role on project, includes any admin by system level (excluding super)
     * @param projectKeys - set of projects to get admins from
     */
    Map<String, Set<String>> getAllAdminsWithoutSuperUserInBatch(Set<String> projectKeys) {
        // gets project admins for all projects passed
        Map<String, Set<String>> projectAdmins = storage.getAllUsersByProjectKey(projectKeys, "Project Admin");

        // projects without admins get an empty set
        if (!(projectAdmins.keySet().containsAll(projectKeys))) {
           // Every requested key ends up present, and projects with no admins get an empty set.
           // This calls put on the map returned by storage, and later mutates its sets, so both
           // must be mutable.
           projectKeys.stream().filter(k -> !projectAdmins.containsKey(k)).forEach(k -> projectAdmins.put(k, new HashSet<>()));
        }

        Set<String> adminUsers = platformAdminsCache.getAdminUsers();
        // The sets are mutated in place. "super" is removed after platform admins are added, so it
        // is excluded from either source. Example: keys {a, b}, storage {a:[u1]}, platform admins
        // {p1, super} gives {a:[u1, p1], b:[p1]}.
        projectAdmins.replaceAll((key, valueSet) -> {
            valueSet.addAll(adminUsers);
            valueSet.remove("super");
            return valueSet;
        });

        return projectAdmins;
    }

    /**
     * Checks whether this project defines if project admins can manage members permission
     *
     * @param projectKey key of the project
     * @return true if project admins can manage members, false otherwise
     */
    public boolean canManageMembers(String projectKey) {
        // Reads the permission from the project's "Project Admin" role action bits, not from a
        // project field. The long bit position is narrowed to an int index.
        BitSet bitSetActions = projectRoleServiceV2.getProjectRole(projectKey, CannedRoles.PROJECT_ADMIN.getName()).getBitSetActions();
        return bitSetActions.get((int) RoleActions.MANAGE_MEMBERS.getBitPosition());
    }

    /**
     * Checks whether this project defines if project admins can manage resources permission
     *
     * @param projectKey key of the project
     * @return true if project admins can manage resources, false otherwise
     */
    public boolean canManageResources(String projectKey) {
        BitSet bitSetActions = projectRoleServiceV2.getProjectRole(projectKey, CannedRoles.PROJECT_ADMIN.getName()).getBitSetActions();
        return bitSetActions.get((int) RoleActions.MANAGE_RESOURCES.getBitPosition());
    }

    /**
     * Check if the given username is a project administrator
     *
     * @param projectKey project key
     * @param name       username to check
     * @return true if the username is a project administrator, false else
     */
    public boolean isProjectAdmin(String projectKey, String name) {
        // Direct membership only; group admins are not counted. The role must match "Project
        // Admin" exactly, and a NotFoundException gives false.
        try {
            return get(projectKey, name)
                    .map(ProjectMembership::getRoles)
                    .orElse(List.of())
                    .contains("Project Admin");

        } catch (NotFoundException e) {
            return false;
        }

    }

    /**
     * Returns the project admin role if the user is a project admin directly or via a group.
     */
    public Optional<RoleEntity> getProjectAdmin(String projectKey, String name) {
        // The direct check runs first, and the group query runs only when it fails. The result is
        // empty if the user is not an admin or the role lookup returns null.
        if (isProjectRoleMember(projectKey, name, "Project Admin") || isProjectAdminByGroup(projectKey, name)) {
            return Optional.ofNullable(projectRoleServiceV2.getProjectRole(projectKey, "Project Admin"));
        }
        return Optional.empty();
    }

    public List<String> getAllProjectsByGlobalRoleAndUser(String roleName, String username) {
        // Platform admins see every project only when the role asked for is "Project Admin". For
        // any other role, stored memberships decide.
        if ("Project Admin".equals(roleName) && platformAdminsCache.getAdminUsers().contains(username)) {
            return projectsStorageService.getAllProjectKeys();
        }
        return storage.getAllProjectsByGlobalRoleAndUser(roleName, username);
    }

    public List<String> getAllProjectsByUser(String username) {
        // Platform admins are members of every project.
        if (isPlatformAdmin(username)) {
            return projectsStorageService.getAllProjectKeys();
        }
        return storage.getAllProjectsByUser(username);
    }

    /**
     * Returns a distinct list of project keys where the user is a project admin via groups
     *
     * @param username username
     * @return list of project keys
     */
    public List<String> getAllProjectsWhereUserIsAdminByGroup(String username) {
        if (isPlatformAdmin(username)) {
            return projectsStorageService.getAllProjectKeys();
        }
        return getAllProjectsWhereUserIsAdminByGroup(username, getUserGroupNames(username));
    }

    /**
     * Returns a distinct list of project keys where the user is a project admin via groups
     *
     * @param username       username (used to check platform admin)
     * @param userGroupNames pre-fetched group names for this user
     * @return list of project keys
     */
    public List<String> getAllProjectsWhereUserIsAdminByGroup(String username, List<String> userGroupNames) {
        // The platform admin check is repeated because this overload can be called directly with
        // pre-fetched group names. An empty group list skips the query. Keys are deduplicated
        // across groups, and errors give an empty list.
        if (isPlatformAdmin(username)) {
            return projectsStorageService.getAllProjectKeys();
        }
        if (userGroupNames.isEmpty()) {
            return List.of();
        }
        try {
            return projectGroupsStorageService
                    .getAllProjectsByGlobalRoleAndGroups("Project Admin", userGroupNames)
                    .values().stream().flatMap(Collection::stream).distinct().toList();
        } catch (Exception e) {
            log.debug("Failed to get projects where user is admin by group", e);
            return List.of();
        }
    }

    /**
     * Returns the list of project keys where the user is a member via groups
     *
     * @param username username
     * @return list of project keys
     */
    public List<String> getAllProjectsByUserViaGroups(String username) {
        if (isPlatformAdmin(username)) {
            return projectsStorageService.getAllProjectKeys();
        }
        return getAllProjectsByUserViaGroups(username, getUserGroupNames(username));
    }

    /**
     * Returns the list of project keys where the user is a member via groups
     *
     * @param username       username (used to check platform admin)
     * @param userGroupNames pre-fetched group names for this user
     * @return list of project keys
     */
    public List<String> getAllProjectsByUserViaGroups(String username, List<String> userGroupNames) {
        // Same order as the admin variant: platform admin first, then an empty group list returns
        // early, then errors give an empty list.
        if (isPlatformAdmin(username)) {
            return projectsStorageService.getAllProjectKeys();
        }
        if (userGroupNames.isEmpty()) {
            return List.of();
        }
        try {
            return projectGroupsStorageService.getAllProjectsByGroups(userGroupNames);
        } catch (Exception e) {
            log.debug("Failed to get projects for user via groups", e);
            return List.of();
        }
    }

    /**
     * Returns the names of the user's groups, or an empty list if the user is not found or the lookup fails.
     */
    List<String> getUserGroupNames(String username) {
        // An unknown user or any lookup failure gives an empty list, so the caller finds no
        // group-based projects.
        try {
            return userStorageService.findUserByUsername(username)
                    .map(user -> user.getGroups().stream().map(UserGroup::getName).toList())
                    .orElse(List.of());
        } catch (Exception e) {
            log.debug("Failed to get group names for user", e);
            return List.of();
        }
    }

    /**
     * An exact, case-sensitive match against the cached admin names.
     */
    public boolean isPlatformAdmin(String username) {
        return platformAdminsCache.getAdminUsers().contains(username);
    }
}
