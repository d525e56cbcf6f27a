/*
 * Declares project operations in four groups: projects themselves, their roles, their members and
 * their resources. Users and groups are handled by separate calls, and each is keyed by a string
 * mapping to a ProjectMembership. An implementation must provide every abstract method. The
 * default methods at the end throw UnsupportedOperationException, so an implementation that does
 * not override one of them fails when that call is made. Lookups that can find nothing return
 * Optional, and several take an enriched flag that selects a fuller entity.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.project.GroupRequestEntity;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.UserRequestEntity;
import org.jalrenor.access.server.service.environments.ProjectEnvChangeType;

/**
 * Project management: projects, their roles, members and resources. ProjectServiceImpl serves
 * projects kept in the platform configuration (v1), ProjectServiceV2Impl projects kept in their own
 * tables (v2). Calls that only one of them serves fail with UnsupportedOperationException on the
 * other.
 */
public interface ProjectService {

    ProjectEntity createProject(ProjectEntity projectEntity);

    Optional<ProjectEntity> getProject(String projectKey, boolean enriched);

    /**
     * This overload adds an invalidateCache flag; the two-argument form offers no way to make that
     * choice.
     */
    Optional<ProjectEntity> getProject(String projectKey, boolean enriched, boolean invalidateCache);

    Optional<ProjectEntity> findProjectByName(String name);

    List<String> getAllProjectKeys();

    Set<String> getProjectKeysByMembers(String userName, Collection<String> groupNames);

    List<ProjectEntity> getAdministeredProjects();

    List<ProjectEntity> getAdministeredProjectsUnauth(boolean enriched);

    List<ProjectEntity> getProjectAdminProjects(String username, boolean userGroupsApply, Collection<String> additionalGroups, boolean enriched);

    List<ProjectUserContext> getUserProjectContext();

    List<ProjectUserContext> getUserProjectContext(UserContextProjectsRequestModel request);

    List<ProjectUserContextResources> getUserProjectContextResources();

    ProjectEntity editProjectAttributes(String projectKey, ProjectAttributes attributes);

    void deleteProject(String projectKey);

    long getProjectUsed();

    ProjectsLimit getProjectsLimits();

    /**
     * This is the Optional form of the name-to-key lookup. mustConvertNameToProjectKey below
     * returns a plain String, so it has no empty case to hand back to the caller.
     */
    Optional<String> convertNameToProjectKey(String projectName);

    String mustConvertNameToProjectKey(String projectName);

    // Roles

    RolesEntity getProjectRoles(String projectKey);

    RoleEntity getProjectRole(String projectKey, String role);

    RoleEntity insertProjectRole(String projectKey, RoleEntity role);

    RoleEntity updateProjectRole(String projectKey, RoleEntity role);

    RoleEntity updateProjectSpecificGlobalRole(String projectKey, RoleEntity role);

    void removeRole(String projectKey, String role);

    void removeProjectScopedRole(String projectKey, String role);

    // Members

    Map<String, ProjectMembership> upsertProjectUsers(String projectKey, Map<String, ProjectMembership> users);

    Map<String, ProjectMembership> getProjectUsers(String projectKey);

    Optional<ProjectMembership> getProjectUser(String projectKey, String user);

    void removeProjectUsers(String projectKey, Set<String> users);

    /**
     * The group calls mirror the user calls one for one: upsert a map, get all, get one, and
     * remove a set.
     */
    Map<String, ProjectMembership> upsertProjectGroups(String projectKey, Map<String, ProjectMembership> groups);

    Map<String, ProjectMembership> getProjectGroups(String projectKey);

    Optional<ProjectMembership> getProjectGroup(String projectKey, String group);

    void removeProjectGroups(String projectKey, Set<String> groups);

    /**
     * The single-member form takes one name, a user-or-group flag and a role as a String, whereas
     * the upserts above take whole ProjectMembership values.
     */
    void addMember(String projectKey, String memberName, boolean isGroup, String role);

    void removeMember(String projectKey, String memberName, boolean isGroup);

    boolean isProjectMember(String projectKey, UserRequestEntity userRequest);

    boolean isProjectGroupMember(String projectKey, GroupRequestEntity groupRequest);

    /**
     * This is the three-argument admin check. The five-argument overload further down, which adds
     * groups, has only a throwing default.
     */
    boolean isUserProjectAdmin(String projectKey, String username, boolean ignoreCache);

    /**
     * There are two overloads, and this one has no ignoreCache argument; which cache behaviour it
     * uses is left to the implementation.
     */
    boolean isGroupProjectAdmin(String projectKey, String groupName);

    boolean isGroupProjectAdmin(String projectKey, String groupName, boolean ignoreCache);

    void setIsAdminOfUserDefaultProject(String username, boolean setAsAdmin);

    // Resources

    Map<String, ProjectResourcesEntity> upsertProjectResources(String projectKey, Map<String, ProjectResourcesEntity> projectResources, boolean allowFlexiblePrefix);

    void removeProjectResources(String projectKey, Map<String, ProjectResourcesEntity> projectResources);

    /**
     * moveProjectResource has three overloads: a map of resources moved between two named
     * projects, a batch of MoveResourcesRequest, and one resource given by name and type with a
     * force flag.
     */
    void moveProjectResource(String sourceProjectKey, String targetProjectKey, Map<String, ProjectResourcesEntity> projectResources);

    void moveProjectResource(Collection<MoveResourcesRequest> moveResourcesRequests);

    void moveProjectResource(String projectKey, String resourceName, ResourceType resourceType, boolean force);

    void unassignProjectResource(String resourceName, ResourceType resourceType);

    /**
     * This is the batch form. The calls below share one resource with one project or with every
     * project, and unshare identifies the resource by name and type only.
     */
    void shareProjectResources(Collection<ShareResourcesRequest> shareResourcesRequests);

    void shareResourceWithProject(String resourceName, ResourceType resourceType, String targetProject, boolean isReadOnly, boolean isRemove);

    void shareResourceWithAllProjects(String resourceName, ResourceType resourceType, boolean readOnly);

    void unshare(String resourceName, ResourceType resourceType);

    /**
     * The resource type is passed as a String here, unlike the ResourceType enum that the other
     * resource calls take.
     */
    Optional<ProjectEntity> getProjectForResource(String resourceType, String resourceName, boolean enriched);

    void attachEnvironmentOnResource(ResourceType resourceType, String resourceName, String envName);

    // Served by the v2 service only

    default void assertNoIdentityMappings(String projectKey) {
        // Every default in this block names Project V1 in its message, so it is meant to surface
        // only when an implementation lacks the override.
        throw new UnsupportedOperationException("assertNoIdentityMappings is not supported in Project V1");
    }

    /**
     * A caller that has only the v1 implementation must use the three-argument isUserProjectAdmin
     * above, or it gets this exception.
     */
    default boolean isUserProjectAdmin(String projectKey, String username, boolean userGroupsApply, Collection<String> additionalGroups, boolean ignoreCache) {
        throw new UnsupportedOperationException("isUserProjectAdmin with groups is not supported in Project V1");
    }

    default boolean isProjectAdmin(String projectKey, String username) {
        throw new UnsupportedOperationException("isProjectAdmin is not supported in Project V1");
    }

    default void setIsAdminOfGroupDefaultProject(String groupName, boolean setAsAdmin) {
        throw new UnsupportedOperationException("setIsAdminOfGroupDefaultProject is not supported in Project V1");
    }

    default ProjectUserContext getProjectSlimEntity(String projectKey) {
        throw new UnsupportedOperationException("getProjectSlimEntity is not supported in Project V1");
    }

    default Map<String, String> getProjectKeysToNames() {
        throw new UnsupportedOperationException("getProjectKeysToNames is not supported in Project V1");
    }

    // Served by the v1 service only

    default void refreshMovedProjects(Collection<MoveResourcesRequest> moveResourcesRequests) {
        // From here on the defaults name Project V2 in their message, the reverse of the block
        // above.
        throw new UnsupportedOperationException("refreshMovedProjects is not supported in Project V2");
    }

    default RoleEntity updateProjectAdminOnEnvChange(String projectKey, String envId, ProjectEnvChangeType changeType) {
        throw new UnsupportedOperationException("updateProjectAdminOnEnvChange is not supported in Project V2");
    }

    /**
     * The return type is a boxed Boolean, so an override may return null, and a caller that
     * unboxes it directly would then get a NullPointerException.
     */
    default Boolean isRolesV2Enabled(String projectKey) {
        throw new UnsupportedOperationException("isRolesV2Enabled is not supported in Project V2");
    }

    /**
     * Unlike isRolesV2Enabled, this check and the two below take no project key.
     */
    default boolean isGroupsV2Enabled() {
        throw new UnsupportedOperationException("isGroupsV2Enabled is not supported in Project V2");
    }

    default boolean isUsersV2Enabled() {
        throw new UnsupportedOperationException("isUsersV2Enabled is not supported in Project V2");
    }

    default boolean isEntityV2Enabled() {
        throw new UnsupportedOperationException("isEntityV2Enabled is not supported in Project V2");
    }
}
