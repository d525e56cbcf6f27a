/*
 * Storage contract for roles, both project-scoped and global: create, update and delete
 * operations, lookups by name, id or project, and per-user or per-group permission queries.
 * Mutating methods carry Spring's @Transactional, so each one runs in a transaction when called
 * through the Spring proxy. The interface extends Backupable over a list of RoleModel.
 */
package org.jalrenor.access.server.service.db;

import jakarta.annotation.Nullable;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.db.entity.DbRole;
import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.ProjectLiteModal;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.projects.AdminPrivileges;
import org.jalrenor.access.server.service.projects.ProjectRoleRequest;
import org.springframework.transaction.annotation.Transactional;

public interface RolesStorageService extends Backupable<List<RoleModel>> {
    @Transactional
    RoleModel create(RoleModel roleModel, String projectKey);

    @Transactional
    RoleModel createFederated(RoleModel roleModel, String projectKey);

    @Transactional
    RoleModel createGlobal(RoleModel roleModel);

    /**
     * Creates the admin role for one project, with the given action bits and mask.
     */
    @Transactional
    void createProjectAdmin(String projectKey, BitSet actions, long mask);

    @Transactional
    int createDefaultRoles();

    EnvironmentDetailsEntity getProjectRoles(String projectKey, String environmentKey);

    DbRole findRole(String roleName, long projectId);

    /**
     * Resolves several role names in one call for a single project, returning a map keyed by role
     * name.
     */
    Map<String, DbRole> findRolesByNames(Set<String> roleNames, long projectId);

    long findRoleId(String roleName, long projectId);

    String findRoleName(long roleId);

    /**
     * The includeGlobal flag controls whether global roles are listed along with the project's own
     * roles.
     */
    List<RoleModel> findAllByProjectKey(String projectKey, boolean includeGlobal);

    List<RoleModel> findAllGlobalRoles();

    Optional<RoleModel> findByNameAndProjectKey(String roleName, String projectKey);

    Map<String, BitSet> findProjectRolesByName(String roleName);

    String getProjectKeyById(Long projectId);

    List<RoleModel> findByName(String roleName);

    /**
     * Unlike the overload that takes a project id, this takes only a role name and returns a list
     * of ids.
     */
    List<Long> findRoleId(String roleName);

    Map<Long, RoleModel> findByIds(Collection<Long> roleIds);

    Optional<RoleModel> findGlobalRoleByName(String roleName);

    @Transactional
    RoleModel update(RoleModel roleModel, String projectKey);

    @Transactional
    RoleModel updateGlobal(RoleModel roleModel);

    @Transactional
    AdminPrivileges updateProjectAdmin(String projectKey,
                                       @Nullable Boolean manageMembers,
                                       @Nullable Boolean manageResources,
                                       @Nullable Boolean indexResources,
                                       @Nullable Boolean manageRemoteRepository,
                                       @Nullable Boolean createRemoteRepository,
                                       @Nullable Boolean deleteRemoteRepository,
                                       @Nullable Boolean createLocalRepository,
                                       @Nullable Boolean deleteLocalRepository,
                                       @Nullable Boolean createVirtualRepository,
                                       @Nullable Boolean deleteVirtualRepository
    );

    @Transactional
    int delete(String roleName, String projectKey);

    @Transactional
    int deleteGlobal(String roleName);

    @Transactional
    int deleteAll(String projectKey);

    /**
     * The project-scoped overload returns an int, while this overload takes no project key and
     * returns nothing.
     */
    @Transactional
    void deleteAll();

    void validateIsUsedInEnv(String projectKey, String envKey);

    /**
     * ProjectsV2PermissionsStorageServiceImpl reads the env id, project id, action bits and users
     * from each returned item.
     */
    List<PermissionEnvironmentActions> findByUserNames(List<String> userNames);

    /**
     * The group counterpart of findByUserNames; the permissions service reads group names from
     * each item.
     */
    List<PermissionEnvironmentActions> findByGroupNames(List<String> groupNames);

    List<ProjectLiteModal> findPaginatedByRoleKey(ProjectRoleRequest projectRoleRequest);
    Map<Long, List<RoleModel>> findAllByProjectIds(Collection<Long> projectIds);

}
