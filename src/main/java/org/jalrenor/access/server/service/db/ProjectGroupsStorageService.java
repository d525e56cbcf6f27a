package org.jalrenor.access.server.service.db;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.springframework.transaction.annotation.Transactional;

/**
 * Backed up as a list of project memberships.
 */
public interface ProjectGroupsStorageService extends Backupable<List<ProjectMembershipModel>> {

    /**
     * Runs in a transaction, so the whole change for the project commits or rolls back together.
     */
    @Transactional
    List<ProjectMembershipModel> set(String projectKey, List<ProjectMembershipModel> membershipsToSet);

    Optional<ProjectMembershipModel> get(String projectKey, String groupName);

    List<ProjectMembershipModel> getAll(String projectKey);

    Set<String> getAllGroups(String projectKey, String role);

    Map<String, Set<String>> getAllGroupsByProjectKey(Set<String> projectKeys, String role);

    /**
     * Transactional, so all named groups are removed together or none are.
     */
    @Transactional
    void remove(String projectKey, Set<String> groupNames);

    @Transactional
    void deleteAll(String projectKey);

    void deleteAll();

    boolean isProjectRoleMember(String projectKey, String groupName, String role);

    Set<Long> getAllGroupsIds(String projectKey);

    /**
     * Returns group ids that are members of a project and have a role
     */
    Set<Long> getAllRoleGroupIds(String projectKey, String role);

    /**
     * Returns all the projects in which groups have a role
     *
     * @param globalRole group global role
     * @param groupNames groups to look for
     */
    Map<String, List<String>> getAllProjectsByGlobalRoleAndGroups(String globalRole, List<String> groupNames);

    List<String> getAllProjectsByGroups(Collection<String> groupNames);

    List<ProjectMembershipModel> getAllMembershipsByGroups(Collection<String> groupNames);

    Map<Long, List<ProjectMembershipModel>> getAllByProjectIds(Collection<Long> projectIds);
}
