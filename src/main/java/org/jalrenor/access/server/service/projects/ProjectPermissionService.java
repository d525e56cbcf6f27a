/*
 * Declares how the legacy-form permissions that project roles grant are kept in step with their
 * sources, and how they are read back. The create, refresh and remove calls each cover one kind of
 * change: a whole project, one role, a set of members or one resource type. The find calls look
 * permissions up by name, resource type, user or group. onProjectPermissionChange and
 * getLastUpdated form the change-notification pair, and the implementation decides what each does.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.RoleEntity;

/**
 * The implicit (legacy form) permissions that project roles give to project members.
 */
public interface ProjectPermissionService {

    void createPermissions(ProjectEntity newProject, boolean accessReload);

    void refreshPermissions(ProjectEntity projectEntity, RoleEntity role);

    /**
     * The member map is keyed by a string, and the isGroup flag says which kind of member those
     * keys refer to.
     */
    void refreshPermissions(ProjectEntity newProject, Map<String, ProjectMembership> members, boolean isGroup);

    void refreshPermissions(ProjectEntity newProject, ResourceType resourceType, boolean isShared);

    /**
     * Runs the action, a batch of refreshes over the given projects.
     */
    void runWithSharedResourcePreload(Collection<ProjectEntity> projects, Runnable action);

    Set<Permission> findAllPermissions();

    Set<Permission> findAllPermissionsByResourceType(ResourceType resourceType);

    Optional<Permission> findPermissionByName(String name);

    Set<Permission> findPermissionByNames(Collection<String> names);

    Set<Permission> findPermissionsByUserNames(Collection<String> userNames);

    Set<Permission> findPermissionsByUsersAndGroupsForAction(Action action, Set<String> usersNames, Set<String> groupsNames);

    Set<Permission> findPermissionsByGroupNames(Collection<String> groupNames);

    /**
     * The three removePermissions overloads differ in scope: one role of a project, some members
     * of a project, or a whole project given only by its key.
     */
    void removePermissions(String projectKey, String role);

    void removePermissions(ProjectEntity newProject, Collection<String> members, boolean isGroup);

    void removePermissions(String removedProject, boolean accessReload);

    void onProjectPermissionChange();

    long getLastUpdated();
}
