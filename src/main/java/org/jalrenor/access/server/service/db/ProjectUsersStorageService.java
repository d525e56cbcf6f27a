/*
 * Declares storage of project memberships. It can replace a project's member list, read one member
 * or all of them, find users by role within projects, and find projects by user. It also offers
 * batch reads keyed by project id. Through Backupable its content is typed as a list of
 * ProjectMembershipModel.
 */
package org.jalrenor.access.server.service.db;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;

/**
 * Storage of project user memberships and their roles.
 */
public interface ProjectUsersStorageService extends Backupable<List<ProjectMembershipModel>> {

    /**
     * Takes and returns whole lists of ProjectMembershipModel for the given project.
     */
    List<ProjectMembershipModel> set(String projectKey, List<ProjectMembershipModel> users);

    Optional<ProjectMembershipModel> get(String projectKey, String userName);

    List<ProjectMembershipModel> getAll(String projectKey);

    Set<String> getAllUsers(String projectKey, String role);

    Map<String, Set<String>> getAllUsersByProjectKey(Set<String> projectKeys, String role);

    void delete(String projectKey, Set<String> users);

    void deleteAll(String projectKey);

    /**
     * Takes no project scope, unlike deleteAll(projectKey).
     */
    void deleteAll();

    boolean isProjectRoleMember(String projectKey, String username, String role);

    List<String> getAllProjectsByGlobalRoleAndUser(String roleName, String username);

    List<String> getAllProjectsByUser(String username);

    List<ProjectMembershipModel> getAllMembershipsByUsers(Collection<String> usernames);

    Map<Long, List<ProjectMembershipModel>> getAllByProjectIds(Collection<Long> projectIds);
}

