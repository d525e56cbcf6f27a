package org.jalrenor.access.server.service.projects;

import com.google.common.collect.Maps;

import io.vavr.Predicates;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.model.project.GroupRequestEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.UserRequestEntity;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class ProjectMemberService {

    private final ProjectUserService projectUserService;
    private final ProjectGroupService projectGroupService;
    private final ProjectRepository repository;
    private final ApplicationEventPublisher publisher;
    private final MultiTenantService multiTenantService;
    private final ProjectUserServiceV2 projectUserServiceV2;
    private final ProjectGroupServiceV2 projectGroupServiceV2;
    private final ProjectV2EnabledEntitiesUtils enabledEntitiesUtils;

    public ProjectMemberService(ProjectUserService projectUserService, ProjectGroupService projectGroupService, ProjectRepository repository, ApplicationEventPublisher publisher, MultiTenantService multiTenantService,
                                ProjectUserServiceV2 projectUserServiceV2, ProjectGroupServiceV2 projectGroupServiceV2, ProjectV2EnabledEntitiesUtils enabledEntitiesUtils) {
        this.projectUserService = projectUserService;
        this.projectGroupService = projectGroupService;
        this.repository = repository;
        this.publisher = publisher;
        this.multiTenantService = multiTenantService;
        this.projectUserServiceV2 = projectUserServiceV2;
        this.projectGroupServiceV2 = projectGroupServiceV2;
        this.enabledEntitiesUtils = enabledEntitiesUtils;
    }

    /**
     * Adds members to the project.
     *
     * @param projectKey     Project to add the members to.
     * @param members        Members to add to the project.
     * @param isGroupMembers True if the members are groups.
     */
    Map<String, ProjectMembership> addProjectMembers(String projectKey, Map<String, ProjectMembership> members, boolean isGroupMembers) {
        // Null or empty roles become a single "Viewer" role here, so later role validation never
        // sees an empty or null list.
        Map<String, ProjectMembership> projectMembers = enrichProjectMembers(members, isGroupMembers);

        // Unknown users or groups throw NotFoundException before the repository is touched, so a
        // partly invalid request changes nothing.
        validateMembers(projectMembers.keySet(), isGroupMembers);

        // Members kept in the database are written there, where the repository reads them back.
        if (isMembersV2Enabled(isGroupMembers)) {
            return isGroupMembers ? projectGroupServiceV2.upsert(projectKey, projectMembers) : projectUserServiceV2.upsert(projectKey, projectMembers);
        }

        // Roles are checked inside the update function against the project's roles as read at
        // update time, not against an earlier snapshot.
        ProjectEntity updatedProject = repository.updateProject(projectKey, currProject -> updateMembers(currProject, projectKey, projectMembers, isGroupMembers));

        // Only the requested names are returned, with the roles as stored after the update.
        return extractUpdatedMembers(projectMembers, isGroupMembers, updatedProject);
    }

    /**
     * Get a map of all the members in the project keyed by the member name.
     *
     * @param projectKey Project project to get its members.
     * @param isGroup    True if need to get groups, false for users.
     * @return Map of all the members in the project keyed by the member name & value of membership.
     */
    Map<String, ProjectMembership> getProjectMembers(String projectKey, boolean isGroup) {
        Map<String, ProjectMembership> projectMembership = isGroup ?
                projectGroupService.getProjectGroups(projectKey) : projectUserService.getProjectUsers(projectKey);
        log.debug("Got project `{}` members `{}`; isGroup `{}`", projectKey, projectMembership, isGroup);
        return projectMembership;
    }

    /**
     * Returns a membership for the username or group name.
     *
     * @param projectKey Project project to get the member.
     * @param username   Username of the user or group name to get its membership.
     * @param isGroup    True if the 'name' need to be searched in the groups list, false in the users list.
     * @return Project member found.
     */
    Optional<ProjectMembership> getProjectMember(String projectKey, String username, boolean isGroup) {
        return isGroup ? projectGroupService.getProjectGroup(projectKey, username) :
                projectUserService.getProjectUser(projectKey, username);
    }

    /**
     * Checks if the user or one of its groups is a project member.
     *
     * @param projectKey - Project key
     * @param user       - UserRequestEntity
     * @return true if the user or one of its groups is a project member
     */
    boolean isProjectUser(String projectKey, UserRequestEntity user) {
        // A blank role means any membership counts; otherwise the user must hold that role
        // directly or through a group.
        return StringUtils.isBlank(user.getRole()) ? isProjectUser(projectKey, user.getName(), user.isGroupsApply(), user.getAdditionalGroups()) :
                hasUserProjectRole(projectKey, user.getName(), user.getRole(), user.isGroupsApply(), user.getAdditionalGroups());
    }

    private boolean isProjectUser(String projectKey, String userName, boolean userGroupsApply, Collection<String> additionalGroups) {
        // Checks run cheapest-first and stop at the first match: direct membership, then the
        // user's own groups if groupsApply is set, then the caller-supplied groups.
        return projectUserService.isProjectMember(projectKey, userName) ||
                (userGroupsApply && projectUserService.isProjectMemberByGroup(projectKey, userName)) ||
                (additionalGroups != null && additionalGroups.stream().anyMatch(g -> projectGroupService.isProjectMember(projectKey, g)));

    }

    private boolean hasUserProjectRole(String projectKey, String userName, String requestedRole, boolean userGroupsApply, Collection<String> additionalGroups) {
        // "Project Admin" is matched ignoring case and goes through the admin check, which here
        // always uses the projects cache.
        if ("Project Admin".equalsIgnoreCase(requestedRole)) {
            return isUserProjectAdmin(projectKey, userName, userGroupsApply, additionalGroups, false);
        }

        return projectUserService.isProjectRoleMember(projectKey, userName, requestedRole) ||
                (userGroupsApply && projectUserService.isProjectRoleMemberByGroup(projectKey, userName, requestedRole)) ||
                (additionalGroups != null && additionalGroups.stream().anyMatch(g -> projectGroupService.isProjectRoleMember(projectKey, g, requestedRole)));
    }

    /**
     * Checks if the group is a project member.
     *
     * @param projectKey   - Project key
     * @param groupRequest - GroupRequestEntity
     * @return true if the group is a project member
     */
    boolean isProjectGroup(String projectKey, GroupRequestEntity groupRequest) {
        return StringUtils.isBlank(groupRequest.getRole()) ?
                projectGroupService.isProjectMember(projectKey, groupRequest.getName()) :
                projectGroupService.isProjectRoleMember(projectKey, groupRequest.getName(), groupRequest.getRole());
    }

    /**
     * Check if a user is project admin
     *
     * @param projectKey       Project key to check
     * @param userName         Username to check if it's project admin
     * @param userGroupsApply  Whether to check the user's groups too
     * @param additionalGroups  Additional groups to check
     * @param ignoreProjectsCache  Whether to ignore caching when checking
     * @return true iff the user is a project admin
     */
    public boolean isUserProjectAdmin(String projectKey, String userName, boolean userGroupsApply, Collection<String> additionalGroups,  boolean ignoreProjectsCache) {
        // Additional groups are checked before the user's own groups; the order changes only the
        // number of lookups, not the result.
        boolean isProjectAdmin = projectUserService.isProjectAdmin(projectKey, userName, ignoreProjectsCache) ||
                (additionalGroups != null && additionalGroups.stream().anyMatch(s -> projectGroupService.isProjectAdmin(projectKey, s, ignoreProjectsCache))) ||
                (userGroupsApply && projectUserService.isProjectAdminByGroup(projectKey, userName, ignoreProjectsCache));
        log.debug("PROJECTS: Is user `{}` project `{}` admin - `{}`", userName, projectKey, isProjectAdmin);
        return isProjectAdmin;
    }

    /**
     * Check if a group is project admin
     *
     * @param projectKey         Project key to check
     * @param groupName          Group name to check if it's project admin
     * @param ignoreProjectsCache Whether to ignore caching when checking
     * @return true iff the group is a project admin
     */
    boolean isGroupProjectAdmin(String projectKey, String groupName, boolean ignoreProjectsCache) {
        boolean isProjectAdmin = projectGroupService.isProjectAdmin(projectKey, groupName, ignoreProjectsCache);
        log.debug("Is group `{}` project `{}` admin - `{}`", groupName, projectKey, isProjectAdmin);
        return isProjectAdmin;
    }

    /**
     * Removes members or groups from a project.
     *
     * @param projectKey     Project to remove the members from its configuration.
     * @param members        List of members to remove.
     * @param isGroupMembers True if the members are groups.
     */
    Set<String> removeProjectMembers(String projectKey, Set<String> members, boolean isGroupMembers) {
        // User names are lower-cased and group names kept as given, matching how each kind is
        // keyed in the project.
        Set<String> projectMembers = convertUsernameToLowerCase(members, isGroupMembers);

        // Names not in the project are only logged, so removal of absent members succeeds
        // silently.
        if (!isMembersV2Enabled(isGroupMembers)) {
            repository.updateProject(projectKey, currProject -> removeMembers(currProject, projectKey, projectMembers, isGroupMembers));
        } else if (isGroupMembers) {
            projectGroupServiceV2.remove(projectKey, projectMembers);
        } else {
            projectUserServiceV2.remove(projectKey, projectMembers);
        }

        // Returns the normalized names asked for, whether or not each one was actually a member.
        return projectMembers;
    }

    /**
     * Keys that end up equal after fixProjectUsername make Collectors.toMap throw
     * IllegalStateException.
     */
    Map<String, ProjectMembership> enrichProjectMembers(Map<String, ProjectMembership> members, boolean isGroupMembers) {
        return members.entrySet()
                .stream()
                .map(e -> {
                    ProjectMembership membership = e.getValue() == null || CollectionUtils.isEmpty(e.getValue().getRoles()) ?
                            ProjectMembership.builder().role("Viewer").build() : e.getValue();
                    // Group names are used as given; only user names are normalized.
                    String fixedUsername = isGroupMembers ? e.getKey() : ProjectUserService.fixProjectUsername(e.getKey());
                    return Pair.of(fixedUsername, membership);
                })
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    /**
     * Validate the members exists. If one of the members is not exists, NotFoundException is thrown.
     *
     * @param membersToValidate List of member names.
     * @param isGroups          True if the members are groups.
     */
    void validateMembers(Set<String> membersToValidate, boolean isGroups) {
        Set<String> invalidMembers = isGroups ? projectGroupService.validateMembers(membersToValidate) :
                projectUserService.validateMembers(membersToValidate);
        if (!CollectionUtils.isEmpty(invalidMembers)) {
            throw new NotFoundException(String.format("Could not find %s: %s", isGroups ? "groups" : "users", invalidMembers));
        }
    }

    private ProjectEntity updateMembers(ProjectEntity currentEntity, String projectKey, Map<String, ProjectMembership> changeMembers, boolean isGroup) {
        // Validation must come first: the rename step keeps unknown roles unchanged, so only
        // validation rejects them.
        validateMemberRoles(currentEntity, changeMembers);
        // Maps each role to the project's stored spelling, for example "viewer" becomes "Viewer",
        // so later exact-match checks such as getAllAdmins find it.
        renameMemberRolesCaseSensitive(currentEntity, changeMembers);

        Map<String, ProjectMembership> currentMembers = isGroup ? currentEntity.getGroups() : currentEntity.getUsers();
        // An existing member's roles are replaced, not merged.
        changeMembers.forEach((k,v) -> addMember(projectKey, currentMembers, k, v.getRoles()));

        return currentEntity;
    }

    private void validateMemberRoles(ProjectEntity currentEntity, Map<String, ProjectMembership> changeMembers) {
        // Role names are compared lower-cased; a project with no roles map rejects every requested
        // role.
        Set<String> roleNames = Optional.ofNullable(currentEntity.getRoles())
                .map(rolesMap -> rolesMap.keySet().stream()
                        .map(String::toLowerCase)
                        .collect(Collectors.toSet())
                )
                .orElse(Collections.emptySet());

        changeMembers.values()
                .stream()
                .map(ProjectMembership::getRoles)
                .flatMap(Collection::stream)
                .map(String::toLowerCase)
                .filter(Predicates.not(roleNames::contains))
                .findAny()
                .ifPresent(invalidRole -> {
                    throw new IllegalArgumentException(String.format("Invalid role assignment; role name `%s`", invalidRole));
                });
    }

    private void renameMemberRolesCaseSensitive(ProjectEntity currentEntity, Map<String, ProjectMembership> changeMembers) {
        Map<String, String> roleNamesCaseSensitive = currentEntity.getRoles().keySet().stream()
                .collect(Collectors.toMap(String::toLowerCase, Function.identity()));

        changeMembers.forEach((member, membership) -> membership.setRoles(membership.getRoles().stream()
                .map(role -> roleNamesCaseSensitive.getOrDefault(role.toLowerCase(), role)).toList()));
    }

    private void addMember(String projectKey, Map<String, ProjectMembership> currentMembers, String key, List<String> roles) {
        currentMembers.compute(key, (k, v) -> putMember(projectKey, key, roles, v));
    }

    private ProjectMembership putMember(String project, String name, List<String> roles, ProjectMembership existingMember) {
        // The new membership carries only the roles; any other fields of the existing entry are
        // not kept.
        ProjectMembership member = ProjectMembership.builder()
                .roles(roles)
                .build();

        if (existingMember != null) {
            log.debug("Modified project `{}` member `{}` roles; old roles: {}, new roles: {}", project, name, existingMember.getRoles(), roles);
        }

        // Logged for both new and modified members.
        log.debug("Added project `{}` member: {}", project, member);
        return member;
    }

    @Nonnull
    private Map<String, ProjectMembership> extractUpdatedMembers(Map<String, ProjectMembership> members, boolean isGroup, ProjectEntity updatedProject) {
        Map<String, ProjectMembership> membershipMap;
        if (isGroup) {
            membershipMap = updatedProject.getGroups();
        } else {
            membershipMap = updatedProject.getUsers();
        }
        // Maps.filterKeys returns a live filtered view of the project's map, not a copy.
        return Maps.filterKeys(membershipMap, members::containsKey);
    }

    private boolean isMembersV2Enabled(boolean isGroup) {
        return isGroup ? enabledEntitiesUtils.isGroupsV2Enabled() : enabledEntitiesUtils.isUsersV2Enabled();
    }

    private Set<String> convertUsernameToLowerCase(Set<String> members, boolean isGroup) {
        if (isGroup) {
            return members;
        }
        return members.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }

    private ProjectEntity removeMembers(ProjectEntity currentEntity, String projectKey, Set<String> members, boolean isGroup) {
        Map<String, ProjectMembership> currentMembers = isGroup ? currentEntity.getGroups() : currentEntity.getUsers();
        members.forEach(member -> removeMember(projectKey, isGroup, currentMembers, member));
        return currentEntity;
    }

    private void removeMember(String projectKey, boolean isGroup, Map<String, ProjectMembership> currentMembers, String member) {
        ProjectMembership removedMember = currentMembers.remove(member);
        if (removedMember != null) {
            log.debug("Member `{}` (isGroup: {}) removed from project `{}`", member, isGroup, projectKey);
        } else {
            log.debug("Could not find member `{}` (isGroup: {}) in project `{}`; skipping...", member, isGroup, projectKey);
        }
    }

    @EventListener(value = PostDeleteProcessEvent.class,
            condition = "@groupStorageServiceImpl.GROUPS_KEY.equals(#event.entityType) || @userStorageServiceImpl.USERS_KEY.equals(#event.entityType)")
    public void invalidateMember(PostDeleteProcessEvent event) {
        // In multi-tenant mode this listener makes no changes at all.
        if (multiTenantService.isEnabled()) {
            log.debug("Projects not supported in MT. Project member {} {} invalidation is handled via HaSync to ST.", event.getEntityType(), event.getName());
            return;
        }
        log.debug("Got member removal event: {}", event);
        // Only projects that currently list the deleted user or group are updated, one repository
        // update per project.
        repository.getAll(project -> containMember(project, event.getName(), event.getEntityType()))
                .forEach(project -> removeMemberInternal(project.getProjectKey(), event.getName(), "groups".equals(event.getEntityType())));
    }

    private boolean containMember(ProjectEntity project, String memberName, String entityType) {
        // An entity type other than "groups" is treated as users.
        Map<String, ProjectMembership> currentMembers = "groups".equals(entityType) ? project.getGroups() : project.getUsers();
        // A null or empty member map counts as not containing the name.
        return !CollectionUtils.isEmpty(currentMembers) && currentMembers.containsKey(memberName);
    }

    private void removeMemberInternal(String projectKey, String member, boolean isGroup) {
        log.debug("Removing project `{}` admin from member `{}`, isGroup: {}", projectKey, member, isGroup);
        try {
            // The update throws NotFoundException when the member is already gone; that case is
            // logged and skipped.
            repository.updateProject(projectKey, currProject -> removeMember(projectKey, member, currProject, isGroup ? ProjectEntity::getGroups : ProjectEntity::getUsers));
        } catch (NotFoundException e) {
            log.debug("Could not find member `{}` for project `{}`; Continuing...", member, projectKey);
            return;
        }
        // A REMOVE change event is published only after the member was actually removed.
        publishEntityRemoveProjectChange(projectKey, Set.of(member), isGroup);
    }

    private void publishEntityRemoveProjectChange(String projectKey, Set<String> members, boolean isGroup) {
        publisher.publishEvent(ProjectConfigChange.builder()
                .projectKey(projectKey)
                .type(ProjectConfigChangeType.REMOVE)
                .entityType(isGroup ? ProjectEntityType.GROUP : ProjectEntityType.USER)
                .entityNames(members)
                .build());
    }

    private ProjectEntity removeMember(String projectKey, String name, ProjectEntity currentEntity, Function<ProjectEntity, Map<String, ProjectMembership>> memberMapper) {
        // Throwing here instead of returning unchanged lets removeMemberInternal skip the change
        // event.
        if (memberMapper.apply(currentEntity).remove(name) == null) {
            throw new NotFoundException(String.format("No member `%s` found for project `%s`", name, projectKey));
        }
        return currentEntity;
    }

    Set<String> getAllAdminUsers(ProjectEntity projectEntity) {
        Set<String> projectAdmins = getAllAdminUsersWithoutSuperUser(projectEntity.getUsers());
        // Platform admins are added after the "super" filter, so the filter applies only to
        // project members.
        projectAdmins.addAll(projectUserService.getPlatformAdmins());
        return projectAdmins;
    }

    Set<String> getAllAdminGroups(ProjectEntity projectEntity) {
        // Groups have no excluded name, unlike users.
        Set<String> projectAdmins = getAllAdmins(projectEntity.getGroups());
        projectAdmins.addAll(projectGroupService.getPlatformAdmins());
        return projectAdmins;
    }

    private Set<String> getAllAdminUsersWithoutSuperUser(Map<String, ProjectMembership> usersMemberMap) {
        Map<String, ProjectMembership> usersWithoutSuperUser = usersMemberMap.entrySet()
                .stream()
                .filter(user -> !user.getKey().equalsIgnoreCase("super"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        return getAllAdmins(usersWithoutSuperUser);
    }

    private Set<String> getAllAdmins(Map<String, ProjectMembership> membersMap) {
        return membersMap.entrySet()
                .stream()
                .filter(entry -> entry.getValue().getRoles().contains("Project Admin"))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }
}
