/*
 * Persists and reads access roles through DAOs for role rows, per-environment action rows and the
 * user and group assignments that point at roles, converting between DbRole rows and RoleModel
 * objects. Roles belong to a project; those of the project keyed "default" act as global roles,
 * and several lookups try the named project first and then that default project. Reads join a
 * role's environment actions with their environments, and the Project Admin role also gets actions
 * synthesized for every environment of the default project and of its own project. Deletes clear
 * dependent rows before the role row, and SQL failures surface as AccessStorageException.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.db.dao.EnvironmentActionsDao;
import org.jalrenor.access.server.db.dao.EnvironmentsDao;
import org.jalrenor.access.server.db.dao.ProjectGroupsDao;
import org.jalrenor.access.server.db.dao.ProjectUsersDao;
import org.jalrenor.access.server.db.dao.ProjectsDao;
import org.jalrenor.access.server.db.dao.RolesDao;
import org.jalrenor.access.server.db.entity.DbEnvironment;
import org.jalrenor.access.server.db.entity.DbEnvironmentActions;
import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.db.entity.DbProjectGroup;
import org.jalrenor.access.server.db.entity.DbProjectUser;
import org.jalrenor.access.server.db.entity.DbRole;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.EnvironmentConflictException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.RoleNotFoundException;
import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.mapping.cache.UserCachingRepo;
import org.jalrenor.access.server.model.project.EnvironmentRoleModel;
import org.jalrenor.access.server.model.project.ProjectLiteModal;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.backup.BackupOrder;
import org.jalrenor.access.server.service.db.mappers.RolesMapper;
import org.jalrenor.access.server.service.projects.AdminPrivileges;
import org.jalrenor.access.server.service.projects.ProjectRoleRequest;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

import static org.jalrenor.access.server.bootstrap.CannedRoles.CANNED_ROLES;
import static org.jalrenor.access.server.bootstrap.CannedRoles.PROJECT_ADMIN;
import static org.jalrenor.access.server.bootstrap.CannedRoles.getProjectAdminBitSetWithoutManageRoles;
import static org.jalrenor.access.server.bootstrap.CannedRoles.getProjectAdminMaskWithoutManageRoles;
import static org.jalrenor.access.server.service.projects.ProjectUtils.getProjectAdminRoleManageBitSetActions;
import static org.jalrenor.access.server.service.projects.ProjectUtils.getProjectAdminRoleManageMask;
import static org.jalrenor.common.CollectionsUtils.findDiffs;

/**
 * Registered as a Spring service; the BackupOrder annotation asks for roles to be imported after
 * environments, which importContent relies on because create resolves every environment key of a
 * role to an existing environment id and throws NotFoundException otherwise.
 */
@Service
@Slf4j
@BackupOrder(importAfter = EnvironmentsStorageImpl.class)
public class RolesStorageServiceImpl implements RolesStorageService {

    /**
     * Key of the project whose roles are global; lookups that miss in another project retry
     * against it, and it is the scope used by the Global-suffixed methods.
     */
    private static final String PROJECT_KEY_DEFAULT = "default";
    /**
     * Literal role name used when copying or updating a project's Project Admin row, when paging
     * projects by role and when filtering environment usage; other checks compare against
     * PROJECT_ADMIN.getName() from CannedRoles instead.
     */
    private static final String PROJECT_ADMIN_ROLE = "Project Admin";
    /**
     * Sequence name handed to the id generator, so each converted role draws the next id for the
     * roles table.
     */
    private static final String ROLES_TABLE_NAME = "roles";
    /**
     * Format with two slots, role name then reason, used when a role still has user or group
     * assignments.
     */
    private static final String ERROR_COULD_NOT_DELETE_ROLE = "Could not delete role `%s`; error: %s";

    private final ProjectsDao projectsDao;
    private final EnvironmentsDao environmentsDao;
    private final RolesDao rolesDao;
    private final EnvironmentActionsDao environmentActionsDao;
    private final ProjectUsersDao projectUsersDao;
    private final ProjectGroupsDao projectGroupsDao;
    private final IdGeneratorService idGeneratorService;
    private final RolesMapper mapper;
    private final UserCachingRepo userCachingRepo;
    private final GroupCachingRepo groupCachingRepo;

    /**
     * Only stores its collaborators; the service itself keeps no mutable state between calls.
     */
    public RolesStorageServiceImpl(ProjectsDao projectsDao, EnvironmentsDao environmentsDao, RolesDao rolesDao, EnvironmentActionsDao environmentActionsDao,
                                   ProjectUsersDao projectUsersDao, ProjectGroupsDao projectGroupsDao, IdGeneratorService idGeneratorService, RolesMapper mapper,
                                   UserCachingRepo userCachingRepo, GroupCachingRepo groupCachingRepo) {
        this.projectsDao = projectsDao;
        this.environmentsDao = environmentsDao;
        this.rolesDao = rolesDao;
        this.environmentActionsDao = environmentActionsDao;
        this.projectUsersDao = projectUsersDao;
        this.projectGroupsDao = projectGroupsDao;
        this.idGeneratorService = idGeneratorService;
        this.mapper = mapper;
        this.userCachingRepo = userCachingRepo;
        this.groupCachingRepo = groupCachingRepo;
    }

    /**
     * Long mask built from only three privileges (members, resources, indexing); the repository
     * create and delete flags reach storage only through the BitSet form from
     * getProjectAdminRoleManageBitSetActions.
     */
    private static long getProjectAdminMask(AdminPrivileges model) {
        return ProjectUtils.getProjectAdminRoleManageMask(model.canManageMembers(), model.canManageResources(), model.canIndexResources());
    }

    /**
     * Resolves the project id first, so an unknown key raises NotFoundException before any role
     * query. For the default key, or when includeGlobal is false, only that project's roles are
     * returned; otherwise global roles come first, typed against "default", followed by the
     * project's own roles typed against projectKey. Example: for "p1" with a non-predefined global
     * role and a non-predefined p1 role, the first comes back CUSTOM_GLOBAL and the second CUSTOM.
     */
    @Override
    public List<RoleModel> findAllByProjectKey(String projectKey, boolean includeGlobal) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            List<DbRole> dbRoles = rolesDao.findRolesByProjectId(projectId);

            if (!PROJECT_KEY_DEFAULT.equals(projectKey) && includeGlobal) {
                Long defaultProjectId = findProjectIdByKey(PROJECT_KEY_DEFAULT);
                List<DbRole> globalRoles = rolesDao.findRolesByProjectId(defaultProjectId);
                // Every global row carries the default project's id, which never equals another
                // project's id, so this drops the global Project Admin; the project's own Project
                // Admin row, if any, is already in dbRoles.
                List<DbRole> filteredGlobalRoles = removeGlobalProjectAdmin(globalRoles, projectId);
                List<RoleModel> projectRolesModels = dbRolesToRoles(dbRoles, projectKey);
                List<RoleModel> globalRoleModels = dbRolesToRoles(filteredGlobalRoles, PROJECT_KEY_DEFAULT);
                return Stream.concat(globalRoleModels.stream(), projectRolesModels.stream()).toList();
            } else {
                return dbRolesToRoles(dbRoles, projectKey);
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch roles for project with key: `%s`".formatted(projectKey));
        }
    }

    /**
     * With the default key the includeGlobal flag is ignored, so this yields the default project's
     * roles once, Project Admin included.
     */
    @Override
    public List<RoleModel> findAllGlobalRoles() {
        return findAllByProjectKey(PROJECT_KEY_DEFAULT, true);
    }

    /**
     * The name match is case-sensitive; rows with other names pass unchanged, and the returned
     * list is unmodifiable.
     */
    @NotNull
    private List<DbRole> removeGlobalProjectAdmin(List<DbRole> dbRoles, Long projectId) {
        // Drops the Project Admin role unless it belongs to the given project
        return dbRoles.stream()
                .filter(dbRole -> !PROJECT_ADMIN.getName().equals(dbRole.getName())
                        || Objects.equals(dbRole.getProjectId(), projectId))
                .toList();
    }

    /**
     * Tries the named project, then the default project when nothing is found and the key is not
     * "default" (compared ignoring case here). The type is worked out against the requested key,
     * not the role's own project: a non-predefined global role found for "p1" gets CUSTOM, while
     * the same role asked for under "default" gets CUSTOM_GLOBAL; its projectKey field still reads
     * "default" because dbRoleToFullRole takes it from the role row.
     */
    @Override
    public Optional<RoleModel> findByNameAndProjectKey(String roleName, String projectKey) {
        try {
            // An unknown project key throws NotFoundException here, before the fallback is tried.
            Optional<DbRole> role = rolesDao.findRoleByRoleNameAndProjectId(roleName, findProjectIdByKey(projectKey));
            if (role.isEmpty() && !PROJECT_KEY_DEFAULT.equalsIgnoreCase(projectKey)) {
                role = rolesDao.findRoleByRoleNameAndProjectId(roleName, findProjectIdByKey(PROJECT_KEY_DEFAULT));
            }
            if (role.isPresent()) {
                // dbRoleToFullRole leaves the type unset, so it is filled in on a rebuilt copy.
                RoleModel roleEntity = dbRoleToFullRole(role.get());
                return Optional.of(roleEntity.toBuilder()
                        .type(getRoleType(roleEntity, role.get().isPredefined(), projectKey)).build());
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch role `%s`".formatted(roleName));
        }
        return Optional.empty();
    }

    /**
     * Hands back the DAO's map as is; unlike the neighbouring finders this one keeps the
     * SQLException as the cause.
     */
    @Override
    public Map<String, BitSet> findProjectRolesByName(String roleName) {
        try {
            return rolesDao.findByNameJoinedWithProject(roleName);
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch role `%s`".formatted(roleName), e);
        }
    }

    /**
     * Returns the role with this name from every project that has one, each converted with its own
     * queries for environment actions, project key and environments; the models carry no type.
     */
    @Override
    public List<RoleModel> findByName(String roleName) {
        try {
            List<DbRole> dbRoles = rolesDao.findByName(roleName);
            if (dbRoles.isEmpty()) {
                return Collections.emptyList();
            }
            return dbRoles.stream().map(this::dbRoleToFullRole).toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch role `%s`".formatted(roleName));
        }
    }

    /**
     * Ids of every role with this name across all projects, global and project-level alike; empty
     * when the name is unknown.
     */
    @Override
    public List<Long> findRoleId(String roleName) {
        try {
            List<DbRole> dbRoles = rolesDao.findByName(roleName);
            if (dbRoles.isEmpty()) {
                return Collections.emptyList();
            }
            return dbRoles.stream().map(DbRole::getId).toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch role `%s`".formatted(roleName));
        }
    }

    /**
     * Roles whose ids are not found are simply absent from the map, and the models carry no type;
     * Collectors.toMap would throw IllegalStateException if the DAO returned one id twice.
     */
    @Override
    public Map<Long, RoleModel> findByIds(Collection<Long> roleIds) {
        try {
            return rolesDao.findRolesByIds(roleIds).stream()
                    .collect(Collectors.toMap(DbRole::getId, this::dbRoleToFullRole));
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch roles by ids `%s`".formatted(roleIds));
        }
    }

    /**
     * No fallback applies because the key is already the default project.
     */
    @Override
    public Optional<RoleModel> findGlobalRoleByName(String roleName) {
        return findByNameAndProjectKey(roleName, PROJECT_KEY_DEFAULT);
    }

    /**
     * Inserts the role row with a fresh id and the current time as created and modified, then its
     * environment actions under that new id, which is why the row is written first. The caller's
     * model is returned unchanged, so it does not carry the generated id or timestamps. A null
     * environment action list is passed to the DAO as an empty list.
     */
    @Override
    public RoleModel create(RoleModel roleModel, String projectKey) {
        try {
            DbRole dbRole = createRole(roleModel, projectKey, false);

            List<DbEnvironmentActions> dbEnvironmentActions = envActionToDbEnvActions(roleModel.getEnvironmentActions(), dbRole.getId());
            environmentActionsDao.create(dbEnvironmentActions);
            return roleModel;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not create role `%s`".formatted(roleModel.getName()), e);
        }
    }

    /**
     * Same flow as create, except created and modified are taken from the model when they are
     * positive, falling back to the current time otherwise.
     */
    @Override
    public RoleModel createFederated(RoleModel roleModel, String projectKey) {
        try {
            DbRole dbRole = createRole(roleModel, projectKey, true);

            List<DbEnvironmentActions> dbEnvironmentActions = envActionToDbEnvActions(roleModel.getEnvironmentActions(), dbRole.getId());
            environmentActionsDao.create(dbEnvironmentActions);
            return roleModel;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not create federated role `%s`".formatted(roleModel.getName()), e);
        }
    }

    /**
     * The predefined flag comes from the model's type (ADMIN or PREDEFINED), not from any stored
     * row, and a new id is drawn from the generator on each call.
     */
    private DbRole createRole(RoleModel roleModel, String projectKey, boolean preserveTimestamps) throws SQLException {
        Long projectId = findProjectIdByKey(projectKey);
        DbRole dbRole = roleToDbRole(roleModel, projectId, preserveTimestamps);
        rolesDao.create(dbRole);
        log.debug("Created role `%s`".formatted(roleModel.getName()));
        return dbRole;
    }

    /**
     * Creates in the default project, which makes the role reachable through the fallback lookups
     * of any project.
     */
    @Override
    public RoleModel createGlobal(RoleModel roleEntity) {
        return create(roleEntity, PROJECT_KEY_DEFAULT);
    }

    /**
     * Copies the global Project Admin model into the given project with the supplied mask and
     * BitSet, writing only the role row: no environment action rows are stored, since reads
     * synthesize them through addEnvActionsIfNeeded. The global model's type is ADMIN or
     * PREDEFINED whenever its row is flagged predefined, so the copy is then stored as predefined
     * too. A missing global role raises RoleNotFoundException before any write.
     */
    @Override
    public void createProjectAdmin(String projectKey, BitSet projectAdminRoleManageBitSetMask, long mask) {
        RoleModel globalAdmin = findGlobalRoleByName(PROJECT_ADMIN_ROLE).orElseThrow(
                () -> new RoleNotFoundException("Could not find %s role".formatted(PROJECT_ADMIN_ROLE)));

        try {
            createRole(globalAdmin.toBuilder().projectKey(projectKey).mask(mask)
                    .bitSetActions(projectAdminRoleManageBitSetMask).build(), projectKey, false);
        } catch (SQLException e) {
            log.debug("Could not create project admin role", e);
            throw new AccessStorageException("Could not create project admin role", e);
        }
    }

    /**
     * Resolves each entry's environment key with its own query, so an unknown key throws
     * NotFoundException; a null list yields an empty list rather than failing. Mask and BitSet are
     * copied as given.
     */
    private List<DbEnvironmentActions> envActionToDbEnvActions(List<EnvironmentRoleModel> environmentActions, Long roleId) throws SQLException {
        if (environmentActions == null) {
            log.debug("No environment actions");
            return new ArrayList<>();
        }
        List<DbEnvironmentActions> dbEnvironmentActions = new ArrayList<>();
        for (EnvironmentRoleModel envAction : environmentActions) {
            dbEnvironmentActions.add(DbEnvironmentActions.builder()
                    .roleId(roleId)
                    .environmentId(findEnvironmentIdByKey(envAction.getKey()))
                    .actions(envAction.getMask())
                    .bitSetActions(envAction.getBitSetActions())
                    .build());
        }
        log.debug("environment actions from db: `%s`".formatted(dbEnvironmentActions));
        return dbEnvironmentActions;
    }

    /**
     * Looks the role up by name in the given project only, with no default fallback, and throws
     * NotFoundException when absent. The stored row keeps its id, created time and predefined
     * flag; everything else comes from the model. Environment actions are then diffed against the
     * stored ones: the left list of findDiffs is inserted, the middle updated and the right
     * deleted by environment id.
     */
    @Override
    public RoleModel update(RoleModel roleModel, String projectKey) {
        try {
            DbRole exisintingDbRole = rolesDao.findRoleByRoleNameAndProjectId(roleModel.getName(), findProjectIdByKey(projectKey))
                    .orElseThrow(() -> new NotFoundException("Could not find role with name: `%s`".formatted(roleModel.getName())));

            // One timestamp is written to the row and returned in the model, so both report the
            // same modified value.
            long modified = ClockUtils.epochMillis();
            // roleToDbRole draws a new id from the generator, which the builder below replaces
            // with the stored id.
            DbRole roleToUpdate = roleToDbRole(roleModel, exisintingDbRole.getProjectId(), false);
            DbRole dbRole = roleToUpdate.toBuilder()
                    .id(exisintingDbRole.getId())
                    .created(exisintingDbRole.getCreated())
                    .modified(modified)
                    .predefined(exisintingDbRole.isPredefined())
                    .build();
            rolesDao.update(dbRole);

            List<DbEnvironmentActions> dbEnvironmentActions = envActionToDbEnvActions(roleModel.getEnvironmentActions(), dbRole.getId());
            List<DbEnvironmentActions> existingEnvActions = getActionsByRoleId(dbRole);
            // Desired actions are passed first and stored ones second; the three lists are used
            // below as insert, update and delete sets.
            Triple<List<DbEnvironmentActions>, List<DbEnvironmentActions>, List<DbEnvironmentActions>> envToDeleteAndAdd = findDiffs(dbEnvironmentActions, existingEnvActions);
            // Deletes run before inserts, scoped to this role's id and the listed environment ids.
            environmentActionsDao.delete(envToDeleteAndAdd.getRight().stream().map(DbEnvironmentActions::getEnvironmentId).toList(), dbRole.getId());
            environmentActionsDao.create(envToDeleteAndAdd.getLeft());
            environmentActionsDao.update(envToDeleteAndAdd.getMiddle());

            // Only modified changes on the returned model; the stored id and created time are not
            // copied into it.
            return roleModel.toBuilder().modified(modified).build();
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to update role with name: `%s`".formatted(roleModel.getName()), e);
        }
    }

    /**
     * Updates in the default project only; a project-level role of the same name is untouched.
     */
    @Override
    public RoleModel updateGlobal(RoleModel roleEntity) {
        return update(roleEntity, PROJECT_KEY_DEFAULT);
    }

    /**
     * Each null flag keeps the current bit of this project's Project Admin row and each non-null
     * flag overrides it. The project's own row is required, with no fallback to the global role,
     * else RoleNotFoundException. When every flag is null the merged privileges are returned
     * without a write; otherwise both the long mask and the BitSet text are stored. Example: a row
     * with the MANAGE_MEMBERS bit set, called with members null and resources false, returns
     * members true and resources false.
     */
    @Override
    public AdminPrivileges updateProjectAdmin(String projectKey,
                                              @Nullable Boolean projectAdminCanManageMembers,
                                              @Nullable Boolean projectAdminCanManageResources,
                                              @Nullable Boolean projectAdminCanIndexResources,
                                              @Nullable Boolean projectAdminCanManageRemoteRepository,
                                              @Nullable Boolean projectAdminCanCreateRemoteRepository,
                                              @Nullable Boolean projectAdminCanDeleteRemoteRepository,
                                              @Nullable Boolean projectAdminCanCreateLocalRepository,
                                              @Nullable Boolean projectAdminCanDeleteLocalRepository,
                                              @Nullable Boolean projectAdminCanCreateVirtualRepository,
                                              @Nullable Boolean projectAdminCanDeleteVirtualRepository) {

        Long projectId = findProjectIdByKey(projectKey);
        // findProjectRole turns a SQL failure into NotFoundException as well, so both cases
        // surface as a missing role.
        DbRole projectAdmin = findProjectRole(PROJECT_ADMIN_ROLE, projectId).orElseThrow(
                () -> new RoleNotFoundException("Could not find %s role for project `%s`".formatted(PROJECT_ADMIN_ROLE, projectKey)));

        // Merged before the no-change check so callers get the current effective privileges back
        // in either branch.
        AdminPrivileges adminPrivileges = getAdminPrivileges(
                projectAdmin.getBitSetActions(),
                projectAdminCanManageMembers,
                projectAdminCanManageResources,
                projectAdminCanIndexResources,
                projectAdminCanManageRemoteRepository,
                projectAdminCanCreateRemoteRepository,
                projectAdminCanDeleteRemoteRepository,
                projectAdminCanCreateLocalRepository,
                projectAdminCanDeleteLocalRepository,
                projectAdminCanCreateVirtualRepository,
                projectAdminCanDeleteVirtualRepository);

        // All ten flags must be null to skip the write; a single explicit value, even one equal to
        // the stored bit, rewrites both masks.
        if (projectAdminCanManageResources == null &&
                projectAdminCanManageMembers == null &&
                projectAdminCanIndexResources == null &&
                projectAdminCanManageRemoteRepository == null &&
                projectAdminCanCreateRemoteRepository == null &&
                projectAdminCanDeleteRemoteRepository == null &&
                projectAdminCanCreateLocalRepository == null &&
                projectAdminCanDeleteLocalRepository == null &&
                projectAdminCanCreateVirtualRepository == null &&
                projectAdminCanDeleteVirtualRepository == null) {
            log.debug("Project Admin role update skipped, no changes detected");
            return adminPrivileges;
        }

        // Stored as text, next to a long mask that reflects only three of the privileges.
        String updatedBitSetMask = getProjectAdminRoleManageBitSetActions(adminPrivileges);
        long updatedMask = getProjectAdminMask(adminPrivileges);

        try {
            rolesDao.updateProjectAdminMask(projectAdmin.getId(), updatedMask, updatedBitSetMask);
            return adminPrivileges;
        } catch (SQLException e) {
            log.debug("Failed to update Project Admin role for project {}", projectKey, e);
            throw new AccessStorageException("Failed to update Project Admin role for project %s".formatted(projectKey), e);
        }
    }

    /**
     * For each privilege the explicit Boolean wins, otherwise the bit at that action's position in
     * the current BitSet is read; bit positions are longs cast to int for BitSet.get. The indexing
     * flag comes from the TRIGGER_SECURITY bit and the manage-remote flag from
     * MANAGE_REMOTE_REPOSITORY_RESOURCE.
     */
    private AdminPrivileges getAdminPrivileges(BitSet currentProjectAdminBitSet,
                                               Boolean projectAdminCanManageMembers,
                                               Boolean projectAdminCanManageResources,
                                               Boolean projectAdminCanIndexResources,
                                               Boolean projectAdminCanManageRemoteRepository,
                                               Boolean projectAdminCanCreateRemoteRepository,
                                               Boolean projectAdminCanDeleteRemoteRepository,
                                               Boolean projectAdminCanCreateLocalRepository,
                                               Boolean projectAdminCanDeleteLocalRepository,
                                               Boolean projectAdminCanCreateVirtualRepository,
                                               Boolean projectAdminCanDeleteVirtualRepository) {

        boolean updatedProjectAdminCanManageMembers = projectAdminCanManageMembers != null ? projectAdminCanManageMembers : currentProjectAdminBitSet.get((int) RoleActions.MANAGE_MEMBERS.getBitPosition());
        boolean updatedProjectAdminCanManageResources = projectAdminCanManageResources != null ? projectAdminCanManageResources : currentProjectAdminBitSet.get((int) RoleActions.MANAGE_RESOURCES.getBitPosition());
        boolean updatedProjectAdminCanIndexResources = projectAdminCanIndexResources != null ? projectAdminCanIndexResources : currentProjectAdminBitSet.get((int) RoleActions.TRIGGER_SECURITY.getBitPosition());
        boolean updatedAdminCanManageRemoteRepository = projectAdminCanManageRemoteRepository != null ? projectAdminCanManageRemoteRepository : currentProjectAdminBitSet.get((int) RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE.getBitPosition());
        boolean updatedAdminCanCreateRemoteRepository = projectAdminCanCreateRemoteRepository != null ? projectAdminCanCreateRemoteRepository : currentProjectAdminBitSet.get((int) RoleActions.CREATE_REMOTE_REPO.getBitPosition());
        boolean updatedAdminCanDeleteRemoteRepository = projectAdminCanDeleteRemoteRepository != null ? projectAdminCanDeleteRemoteRepository : currentProjectAdminBitSet.get((int) RoleActions.DELETE_REMOTE_REPO.getBitPosition());
        boolean updatedAdminCanCreateLocalRepository = projectAdminCanCreateLocalRepository != null ? projectAdminCanCreateLocalRepository : currentProjectAdminBitSet.get((int) RoleActions.CREATE_LOCAL_REPO.getBitPosition());
        boolean updatedAdminCanDeleteLocalRepository = projectAdminCanDeleteLocalRepository != null ? projectAdminCanDeleteLocalRepository : currentProjectAdminBitSet.get((int) RoleActions.DELETE_LOCAL_REPO.getBitPosition());
        boolean updatedAdminCanCreateVirtualRepository = projectAdminCanCreateVirtualRepository != null ? projectAdminCanCreateVirtualRepository : currentProjectAdminBitSet.get((int) RoleActions.CREATE_VIRTUAL_REPO.getBitPosition());
        boolean updatedAdminCanDeleteVirtualRepository = projectAdminCanDeleteVirtualRepository != null ? projectAdminCanDeleteVirtualRepository : currentProjectAdminBitSet.get((int) RoleActions.DELETE_VIRTUAL_REPO.getBitPosition());

        return AdminPrivileges.builder()
                .canManageMembers(updatedProjectAdminCanManageMembers)
                .canManageResources(updatedProjectAdminCanManageResources)
                .canIndexResources(updatedProjectAdminCanIndexResources)
                .manageRemoteRepository(updatedAdminCanManageRemoteRepository)
                .canCreateRemoteRepository(updatedAdminCanCreateRemoteRepository)
                .canDeleteRemoteRepository(updatedAdminCanDeleteRemoteRepository)
                .canCreateLocalRepository(updatedAdminCanCreateLocalRepository)
                .canDeleteLocalRepository(updatedAdminCanDeleteLocalRepository)
                .canCreateVirtualRepository(updatedAdminCanCreateVirtualRepository)
                .canDeleteVirtualRepository(updatedAdminCanDeleteVirtualRepository)
                .build();
    }

    /**
     * For the default key, roles of every project are considered except those named Project Admin,
     * and usedInProjects lists the projects of the non-predefined ones. For any other key only
     * that project's roles are kept and usedInProjects is cleared. Example: environment "dev" used
     * by a custom role of p1, asked under "default", lists the role and p1; asked under p1 it
     * lists the role with no projects.
     */
    @Override
    public EnvironmentDetailsEntity getProjectRoles(String projectKey, String environmentKey) {
        Long projectId = findProjectIdByKey(projectKey);
        // The filter is fixed once here and applied both when collecting project ids and when
        // filling the builder.
        Predicate<DbRole> roleFilter = PROJECT_KEY_DEFAULT.equals(projectKey) ?
                role -> !role.getName().equals(PROJECT_ADMIN_ROLE) :
                role -> role.getProjectId().equals(projectId);
        EnvironmentDetailsEntity detailsEntity = getProjectRolesUsedByEnv(environmentKey, roleFilter);

        if (PROJECT_KEY_DEFAULT.equals(projectKey)) {
            return detailsEntity;
        }

        return detailsEntity.toBuilder().clearUsedInProjects().build();
    }

    /**
     * Groups the environment's action rows by role id, loads those roles in one query, then loads
     * the projects of roles passing the filter in one more query. Each passing role adds its name,
     * and non-predefined ones also add their project's key and name, so predefined roles never
     * count as a project usage. An unknown environment key raises NotFoundException.
     */
    private EnvironmentDetailsEntity getProjectRolesUsedByEnv(String environmentKey, Predicate<DbRole> roleFilter) {
        try {
            Long environmentId = findEnvironmentIdByKey(environmentKey);

            Map<Long, List<DbEnvironmentActions>> environmentActions = environmentActionsDao.findByEnvironmentId(environmentId).stream()
                    .collect(Collectors.groupingBy(DbEnvironmentActions::getRoleId));
            List<DbRole> dbRoles = rolesDao.findRolesByIds(environmentActions.keySet());

            EnvironmentDetailsEntity.EnvironmentDetailsEntityBuilder builder = EnvironmentDetailsEntity.builder();
            Set<Long> projectIds = dbRoles.stream()
                    .filter(roleFilter)
                    .map(DbRole::getProjectId)
                    .collect(Collectors.toSet());
            Map<Long, DbProject> projects = findProjects(projectIds);

            for (DbRole dbRole : dbRoles) {
                if (roleFilter.test(dbRole)) {
                    DbProject project = projects.get(dbRole.getProjectId());
                    builder.role(dbRole.getName());
                    if (!dbRole.isPredefined()) {
                        builder.usedInProject(project.projectKey(), project.name());
                    }
                }
            }
            return builder.build();
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to fetch roles used by environment `%s`".formatted(environmentKey), e);
        }
    }

    /**
     * Keys project rows by id; an id the DAO does not return is just absent from the map.
     */
    private Map<Long, DbProject> findProjects(Set<Long> projectIds) throws SQLException {
        return projectsDao.findByIds(projectIds).stream().collect(Collectors.toMap(DbProject::id, p -> p));
    }

    /**
     * Returns the sum of rows removed. validateRoleNotInUse resolves the name with the default
     * fallback and throws IllegalArgumentException when any user or group assignment references
     * that role; a name found in neither this project nor the default throws NotFoundException
     * there. Only then is the role looked up in this project alone, so an unused global name asked
     * under "p1" passes validation and returns 0 without deleting.
     */
    @Override
    public int delete(String roleName, String projectKey) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            validateRoleNotInUse(roleName, projectId);

            Optional<DbRole> dbRole = rolesDao.findRoleByRoleNameAndProjectId(roleName, projectId);
            if (dbRole.isEmpty()) {
                return 0;
            }

            // Dependent rows go first: environment actions, then user and group assignments, then
            // the role row itself.
            int res = 0;
            res += environmentActionsDao.deleteByRoleId(dbRole.get().getId());
            res += projectUsersDao.deleteByRoleId(dbRole.get().getId());
            res += projectGroupsDao.deleteByRoleId(dbRole.get().getId());
            res += rolesDao.delete(roleName, projectId);
            return res;
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to delete role with name: `%s`".formatted(roleName), e);
        }
    }

    @Override
    public int deleteGlobal(String roleName) {
        return delete(roleName, PROJECT_KEY_DEFAULT);
    }

    /**
     * Removes every role of the project with no in-use check: environment actions of those roles,
     * all user assignments of the project, group assignments of those roles, then the role rows,
     * summing the counts. A project without roles returns 0 and leaves its user assignments in
     * place, and an unknown key raises NotFoundException.
     */
    @Override
    public int deleteAll(String projectKey) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            List<DbRole> dbRoles = rolesDao.findRolesByProjectId(projectId);
            if (dbRoles.isEmpty()) {
                return 0;
            }

            int res = 0;
            List<Long> ids = dbRoles.stream().map(DbRole::getId).toList();
            res += environmentActionsDao.deleteByRoleIds(ids);
            res += projectUsersDao.deleteAllForProject(projectId);
            res += projectGroupsDao.deleteByRoleIds(ids);
            res += rolesDao.delete(projectId);
            return res;
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to delete project roles with project key: `%s`".formatted(projectKey), e);
        }
    }

    /**
     * Clears only the environment action and role tables, actions first; user and group assignment
     * tables are not touched. importContent calls this before recreating roles.
     */
    @Override
    public void deleteAll() {
        try {
            environmentActionsDao.deleteAll();
            rolesDao.deleteAll();
        } catch (SQLException e) {
            log.debug("Could not delete all roles", e);
            throw new AccessStorageException("Could not delete all roles", e);
        }
    }

    /**
     * Inserts every canned role into the default project with predefined forced true and returns
     * the summed row counts. Project Admin is given the mask with all three manage flags and the
     * default-project BitSet, and its environment actions are not stored because reads synthesize
     * them. The environment keys of every canned role, Project Admin included, are still resolved,
     * so each must exist.
     */
    @Override
    public int createDefaultRoles() {
        try {
            Long projectId = findProjectIdByKey(PROJECT_KEY_DEFAULT);
            int res = 0;
            for (RoleEntity role : CANNED_ROLES) {
                // The two-argument conversion stamps both created and modified with the current
                // time.
                DbRole dbRole = roleToDbRole(mapper.toModel(role), projectId);

                if (PROJECT_ADMIN.getName().equals(role.getName())) {
                    BitSet bitSetActions = ProjectUtils.getProjectAdminManageBitSetMaskForDefaultProject();
                    dbRole = dbRole.toBuilder()
                            .actions(getProjectAdminRoleManageMask(true, true, true))
                            .bitSetActions(bitSetActions)
                            .build();
                }
                res += rolesDao.create(dbRole.toBuilder().predefined(true).build());

                // The actions reference dbRole.getId(), which toBuilder kept from the id generated
                // in roleToDbRole.
                List<DbEnvironmentActions> dbEnvironmentActions = envActionToDbEnvActions(
                        role.getEnvironmentActions().stream().map(EnvironmentRoleModel::fromRoleEntity).toList(),
                        dbRole.getId());
                if (!PROJECT_ADMIN.getName().equals(role.getName())) {
                    res += environmentActionsDao.create(dbEnvironmentActions);
                }
            }
            return res;
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to create default roles", e);
        }
    }

    /**
     * Uses findRoleId with the default fallback, so for a name without a project-level row it
     * checks assignments of the global role; only SQL failures are converted here, while
     * IllegalArgumentException and NotFoundException pass through.
     */
    private void validateRoleNotInUse(String roleName, long projectId) {
        try {
            long roleId = findRoleId(roleName, projectId);
            if (projectUsersDao.findFirstByRoleId(roleId).isPresent() ||
                    projectGroupsDao.findFirstByRoleId(roleId).isPresent()) {
                throw new IllegalArgumentException(String.format(ERROR_COULD_NOT_DELETE_ROLE, roleName, "role is in use"));
            }
        } catch (SQLException e) {
            log.debug("role '{}' is in use, could not delete", roleName, e);
            throw new AccessStorageException("Could not delete role", e);
        }
    }

    /**
     * Id of the role findRole resolves, project-level row first.
     */
    @Override
    public long findRoleId(String roleName, long projectId) {
        return findRole(roleName, projectId).getId();
    }

    /**
     * A project-level role shadows a global role of the same name, and NotFoundException is thrown
     * when neither exists. The default project id is resolved even when the first lookup succeeds.
     */
    @Override
    public DbRole findRole(String roleName, long projectId) {
        long defaultProjectId = findProjectIdByKey(PROJECT_KEY_DEFAULT);
        return findProjectRole(roleName, projectId).or(() -> findProjectRole(roleName, defaultProjectId))
                .orElseThrow(() -> new NotFoundException("Could not find role with name: `%s`".formatted(roleName)));
    }

    /**
     * Resolves names by role key rather than display name, so the result map is keyed by
     * snake_case key: {"Release Manager"} gives key "release_manager". Keys found in the project
     * win; only the rest are looked up in the default project, and any key still missing throws
     * IllegalArgumentException naming it. A null or empty set returns an empty map without
     * querying.
     */
    @Override
    public Map<String, DbRole> findRolesByNames(Set<String> roleNames, long projectId) {
        if (roleNames == null || roleNames.isEmpty()) {
            return Collections.emptyMap();
        }
        long defaultProjectId = findProjectIdByKey(PROJECT_KEY_DEFAULT);
        Map<String, DbRole> foundRoles = new HashMap<>();

        try {
            Set<String> roleKeys = roleNames.stream().map(this::toSnakeCase).collect(Collectors.toSet());
            rolesDao.findAllRolesByRoleNameAndProjectId(roleKeys, projectId).forEach(role -> foundRoles.put(role.getRoleKey(), role));

            // Keys not matched at project level.
            Set<String> remainingRoleKeys = new HashSet<>(org.javers.common.collections.Collections.difference(roleKeys, foundRoles.keySet()));

            // Skipped when the project is itself the default project, since the same rows were
            // already queried.
            if (!remainingRoleKeys.isEmpty() && projectId != defaultProjectId) {
                rolesDao.findAllRolesByRoleNameAndProjectId(remainingRoleKeys, defaultProjectId).forEach(role -> foundRoles.put(role.getRoleKey(), role));
            }

            Set<String> missingRoleKeys = new HashSet<>(org.javers.common.collections.Collections.difference(roleKeys, foundRoles.keySet()));

            if (!missingRoleKeys.isEmpty()) {
                log.warn("Could not find roles with keys: {}", missingRoleKeys);
                throw new IllegalArgumentException("Could not find roles with keys: " + missingRoleKeys);
            }

            return foundRoles;
        } catch (SQLException e) {
            log.warn("Failed to find roles by names: {}", roleNames);
            throw new AccessStorageException("Failed to find roles by names", e);
        }
    }

    /**
     * Empty when no such role exists; a SQL failure is reported as NotFoundException without its
     * cause.
     */
    private Optional<DbRole> findProjectRole(String roleName, long projectId) {
        try {
            return rolesDao.findRoleByRoleNameAndProjectId(roleName, projectId);
        } catch (SQLException e) {
            throw new NotFoundException("Could not find role with name: `%s`".formatted(roleName));
        }
    }

    /**
     * Name of the role with this id; NotFoundException when absent, AccessStorageException on SQL
     * failure.
     */
    @Override
    public String findRoleName(long roleId) {
        try {
            return rolesDao.findById(roleId)
                    .map(DbRole::getName)
                    .orElseThrow(() -> new NotFoundException("Could not find role"));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find role", e);
        }
    }

    /**
     * Asks the DAO whether the environment has no action rows, passing this project's Project
     * Admin id, or -1 when the project has no such row; a false answer raises
     * EnvironmentConflictException. Unknown environment or project keys raise NotFoundException
     * first.
     */
    @Override
    public void validateIsUsedInEnv(String projectKey, String envKey) {
        try {
            Long environmentId = findEnvironmentIdByKey(envKey);
            Optional<DbRole> projectAdminRole = rolesDao.findRoleByRoleNameAndProjectId(
                    PROJECT_ADMIN.getName(), findProjectIdByKey(projectKey));
            Long projectAdminRoleId = projectAdminRole.isPresent() ? projectAdminRole.get().getId() : -1L;
            if (!environmentActionsDao.verifyNoEnvironmentActions(environmentId, projectAdminRoleId)) {
                throw new EnvironmentConflictException(
                        String.format("Could not remove environment `%s`, some of projects has notAdminRoles", envKey));
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find roles for environment", e);
        }
    }

    /**
     * Maps each project of the page to its lite model; SQL failures are wrapped with their cause.
     */
    @Override
    public List<ProjectLiteModal> findPaginatedByRoleKey(ProjectRoleRequest request) {
        try {
            return findPaginatedProjectsByRole(request).stream()
                    .map(mapper::toLiteModel)
                    .toList();
        } catch (SQLException e) {
            log.debug("Could not find projects by role and pagination", e);
            throw new AccessStorageException("Could not find projects by role and pagination", e);
        }
    }

    /**
     * Project Admin is treated as assigned in every project except default. Any other name must
     * exist in the default project, else NotFoundException, and its projects are those where a
     * user or group holds it. The list is then sorted by name, ascending or descending, filtered
     * to names strictly past the cursor and cut to the limit. Example: names a, b, c ascending
     * with cursor "a" and limit 1 give [b]; descending with cursor "c" and limit 2 give [b, a].
     */
    private List<DbProject> findPaginatedProjectsByRole(ProjectRoleRequest request) throws SQLException {
        List<DbProject> projectKeys;
        if (request.roleName().equals(PROJECT_ADMIN_ROLE)) {
            log.debug("Role is {}, and it's assign to every project", PROJECT_ADMIN_ROLE);
            projectKeys = projectsDao.getAll().stream()
                    .filter(project -> !project.projectKey().equals(PROJECT_KEY_DEFAULT))
                    .collect(Collectors.toList());
        } else {
            // Only the global role id is used, so assignments of a same-named project-level role
            // are not counted.
            Optional<Long> roleId = getRoleId(request.roleName());
            if (roleId.isEmpty()) {
                throw new NotFoundException("No global role found for role key '" + request.roleName() + "'");
            }

            Set<Long> usedProjectIds = getUserProjectIds(roleId.get());
            log.debug("Role is used by users in projects: {}", usedProjectIds);

            Set<Long> groupProjectIds = getGroupProjectIds(roleId.get());
            log.debug("Role is used by groups in projects: {}", groupProjectIds);

            // Merges group and user projects; a project used by both appears once since both hold
            // ids in sets.
            usedProjectIds.addAll(groupProjectIds);

            projectKeys = getProjectKeys(usedProjectIds);
            log.debug("Project keys are: {}", projectKeys);
        }

        List<DbProject> result = projectKeys.stream()
                .sorted((p1, p2) -> request.desc() ? p2.name().compareTo(p1.name()) : p1.name().compareTo(p2.name()))
                .filter(project -> filterPage(request, project))
                .limit(request.limit())
                .collect(Collectors.toList());

        log.debug("Sorted, filtered, limited page of projects is: {}", result);
        return result;
    }

    /**
     * A null or empty cursor accepts every project; otherwise the name must sort strictly after
     * the cursor when ascending and strictly before it when descending, so the cursor's own
     * project is excluded.
     */
    private boolean filterPage(ProjectRoleRequest request, DbProject project) {
        return request.cursor() == null || request.cursor().isEmpty() ||
                (request.desc() ?
                        request.cursor().compareTo(project.name()) > 0 :
                        project.name().compareTo(request.cursor()) > 0);
    }

    /**
     * The default project is found with projectsDao.findByName on the default key string; when it
     * is not found the result is empty.
     */
    private Optional<Long> getRoleId(String roleName) throws SQLException {
        Optional<Long> defaultProjectId = projectsDao.findByName(PROJECT_KEY_DEFAULT).map(DbProject::id);
        if (defaultProjectId.isPresent()) {
            return rolesDao.findRoleByRoleNameAndProjectId(roleName, defaultProjectId.get()).map(DbRole::getId);
        }
        return Optional.empty();
    }

    /**
     * Project ids where any user holds the role; repeats collapse in the set.
     */
    private Set<Long> getUserProjectIds(Long roleId) throws SQLException {
        return projectUsersDao.findAllUsersAssignedToRole(roleId).stream()
                .map(DbProjectUser::projectId)
                .collect(Collectors.toSet());
    }

    /**
     * Project ids where any group holds the role; repeats collapse in the set.
     */
    private Set<Long> getGroupProjectIds(Long roleId) throws SQLException {
        return projectGroupsDao.findAllGroupsAssignedToRoles(roleId).stream()
                .map(DbProjectGroup::projectId)
                .collect(Collectors.toSet());
    }

    /**
     * Loads the project rows for the given ids.
     */
    private List<DbProject> getProjectKeys(Set<Long> projectIds) throws SQLException {
        return projectsDao.findAllById(projectIds);
    }

    /**
     * Fetches action rows for all referenced roles in one query, fills in Project Admin actions
     * for roles that have none stored, then emits one entry per assignment and action, carrying
     * the assignment's project and role ids. Example: assignments (p1, r5) and (p2, r5), with r5
     * holding actions in two environments, give four entries.
     */
    private List<PermissionEnvironmentActions> mapRolesToUserEnvironmentActions(List<DbProjectUser> roles) throws SQLException {
        Map<Long, List<DbEnvironmentActions>> actionsByRoleId = environmentActionsDao.findActionsByRoleIds(
                        roles.stream().map(DbProjectUser::roleId).collect(Collectors.toSet()))
                .stream()
                .collect(Collectors.groupingBy(DbEnvironmentActions::getRoleId));

        // Must run before the flatMap below, which reads actions only from this map.
        addMissingEnvironmentActions(roles, actionsByRoleId);

        return roles.stream()
                .flatMap(role -> {
                    List<DbEnvironmentActions> dbEnvironmentActions = actionsByRoleId.getOrDefault(role.roleId(), Collections.emptyList());
                    return dbEnvironmentActions.stream()
                            .map(dbEnvironmentActions1 -> PermissionEnvironmentActions
                                    .builder()
                                    .envId(dbEnvironmentActions1.getEnvironmentId())
                                    .actions(dbEnvironmentActions1.getActions())
                                    .bitSetActions(dbEnvironmentActions1.getBitSetActions())
                                    .projectId(role.projectId())
                                    .roleId(role.roleId())
                                    .build());
                }).toList();
    }

    /**
     * Picks assignments whose role has no stored action rows and merges the actions produced for
     * them into the map under their role id, creating the list when absent.
     */
    private void addMissingEnvironmentActions(List<DbProjectUser> roles, Map<Long, List<DbEnvironmentActions>> actionsByRoleId) {
        List<DbProjectUser> rolesWithoutActions = roles.stream()
                .filter(role -> {
                    List<DbEnvironmentActions> dbEnvironmentActions = actionsByRoleId.get(role.roleId());
                    return dbEnvironmentActions == null || dbEnvironmentActions.isEmpty();
                })
                .toList();

        List<DbEnvironmentActions> additionalActions = addProjectAdminEnvironmentActions(rolesWithoutActions);

        additionalActions.forEach(action ->
                actionsByRoleId.computeIfAbsent(action.getRoleId(), k -> new ArrayList<>()).add(action));
    }

    /**
     * Adds environment actions for Project Admin roles that are missing them.
     * For roles without actions that are named Project Admin, all environment actions of the
     * role model are added. Other roles with empty actions will remain with no actions,
     * resulting in no permissions.
     */
    private List<DbEnvironmentActions> addProjectAdminEnvironmentActions(List<DbProjectUser> rolesWithoutActions) {
        // Role models are loaded with one findByIds call; the name test ignores case, and each
        // environment id comes from the model's dbId, which for Project Admin is filled from the
        // environments of the default project and of the role's own project.
        List<DbEnvironmentActions> projectAdminEnvActionList = new ArrayList<>();

        if (rolesWithoutActions.isEmpty()) {
            return projectAdminEnvActionList;
        }

        Set<Long> roleIds = rolesWithoutActions.stream()
                .map(DbProjectUser::roleId)
                .collect(Collectors.toSet());
        Map<Long, RoleModel> roleModelMap = findByIds(roleIds);

        rolesWithoutActions.forEach(role -> {
            RoleModel roleModel = roleModelMap.get(role.roleId());
            // A role id that findByIds did not return is skipped too.
            if (roleModel != null && roleModel.getName().equalsIgnoreCase(PROJECT_ADMIN.getName())) {
                for (EnvironmentRoleModel env : roleModel.getEnvironmentActions()) {
                    DbEnvironmentActions envAction = DbEnvironmentActions.builder()
                            .environmentId(env.getDbId())
                            .roleId(role.roleId())
                            .actions(env.getMask())
                            .bitSetActions(env.getBitSetActions())
                            .build();
                    projectAdminEnvActionList.add(envAction);
                }
            }
        });

        return projectAdminEnvActionList;
    }

    /**
     * Resolves names to ids through the user cache and returns empty when none resolves. Loads the
     * assignments of the resolved users, builds the environment entries, then tags each entry with
     * the names of every requested user holding the same project and role pair. An entry keeps no
     * user set when none of its users' ids resolve back to a name.
     */
    @Override
    public List<PermissionEnvironmentActions> findByUserNames(List<String> usernames) {
        Map<String, Optional<Long>> userIdByName = userCachingRepo.getUserIdsByNames(usernames);
        if (userIdByName.isEmpty() || userIdByName.values().stream().allMatch(Optional::isEmpty)) {
            return Collections.emptyList();
        }
        List<Long> userIds = userIdByName.values().stream().flatMap(Optional::stream).toList();
        try {
            List<DbProjectUser> userRoles = projectUsersDao.findByUserIds(userIds);

            Map<Pair<Long, Long>, List<DbProjectUser>> groupedByProjectRole = userRoles.stream()
                    .collect(Collectors.groupingBy(d -> Pair.of(d.projectId(), d.roleId())));

            return mapRolesToUserEnvironmentActions(userRoles).stream()
                    .map(envActions -> {
                        Pair<Long, Long> key = Pair.of(envActions.getProjectId(), envActions.getRoleId());
                        List<DbProjectUser> users = groupedByProjectRole.get(key);

                        if (users == null || users.isEmpty()) {
                            return envActions;
                        }

                        // Ids of requested users sharing this project and role; ids the cache
                        // cannot map to a name are dropped below.
                        List<Long> currentUsersIds = users.stream().map(DbProjectUser::userId).toList();
                        Set<String> usersNames = userCachingRepo.getUsernamesByIds(currentUsersIds).values().stream()
                                .flatMap(Optional::stream)
                                .collect(Collectors.toSet());

                        return usersNames.isEmpty() ? envActions : envActions.toBuilder().users(usersNames).build();
                    })
                    .toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find roles for user `%s`".formatted(usernames), e);
        }

    }

    /**
     * Unknown group names are dropped; if none resolves the result is empty without querying
     * assignments.
     */
    @Override
    public List<PermissionEnvironmentActions> findByGroupNames(List<String> groupNames) {
        try {
            Map<String, Optional<Long>> groupNamesToId = groupCachingRepo.getGroupIdsByNames(groupNames);

            List<Long> groupIds = groupNamesToId.values().stream()
                    .flatMap(Optional::stream) // filter absent, unwrap present
                    .toList();

            if (groupIds.isEmpty()) {
                return Collections.emptyList();
            }

            List<DbProjectGroup> groupRoles = projectGroupsDao.findByGroupIds(groupIds);
            return getBaseActions(groupRoles);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find roles for groups: " + groupNames, e);
        }
    }

    /**
     * Assignments are first collapsed to distinct project and role pairs, so each pair yields one
     * entry per environment action however many groups hold it. Each entry is then tagged with the
     * names of all requested groups holding that pair. Example: groups g1 and g2 both on (p1, r5),
     * r5 having actions in environments 10 and 11, give two entries, each tagged with both group
     * names.
     */
    private List<PermissionEnvironmentActions> getBaseActions(List<DbProjectGroup> groupRoles) throws SQLException {
        // Group existing data by project and role
        Map<Pair<Long, Long>, List<DbProjectGroup>> groupedByProjectRole = groupRoles.stream()
                .collect(Collectors.groupingBy(d -> Pair.of(d.projectId(), d.roleId())));

        // Distinct pairs; each becomes one placeholder assignment below.
        Set<Pair<Long, Long>> uniquePairs = groupedByProjectRole.keySet();

        // Map these to dummy DbProjectUser objects carrying only project and role
        List<DbProjectUser> userFormatRoles = uniquePairs.stream()
                .map(pair -> DbProjectUser.builder()
                        .projectId(pair.getLeft())
                        .roleId(pair.getRight())
                        .build())
                .toList();

        // The placeholders carry no user id; only their projectId and roleId are read on this
        // path.
        List<PermissionEnvironmentActions> baseActions = mapRolesToUserEnvironmentActions(userFormatRoles);

        return baseActions.stream()
                .map(envActions -> {
                    Pair<Long, Long> key = Pair.of(envActions.getProjectId(), envActions.getRoleId());
                    List<DbProjectGroup> groups = groupedByProjectRole.get(key);

                    if (groups == null || groups.isEmpty()) {
                        return envActions;
                    }

                    List<Long> groupIds = groups.stream().map(DbProjectGroup::groupId).toList();
                    Set<String> groupNames = groupCachingRepo.getGroupNamesByIds(groupIds)
                            .values().stream()
                            .flatMap(Optional::stream)
                            .collect(Collectors.toSet());

                    return groupNames.isEmpty() ? envActions : envActions.toBuilder().groups(groupNames).build();
                }).toList();
    }

    /**
     * Predefined rows become ADMIN when named like PROJECT_ADMIN, else PREDEFINED; other rows are
     * CUSTOM_GLOBAL only when the given key is "default" and CUSTOM otherwise. The key is the one
     * the caller listed the role under, not necessarily the role's own project.
     */
    private RoleType getRoleType(RoleModel roleEntity, boolean predefined, String projectKey) {
        if (predefined) {
            if (PROJECT_ADMIN.getName().equals(roleEntity.getName())) {
                return RoleType.ADMIN;
            }
            return RoleType.PREDEFINED;
        } else if (PROJECT_KEY_DEFAULT.equals(projectKey)) {
            return RoleType.CUSTOM_GLOBAL;
        }

        return RoleType.CUSTOM;
    }

    /**
     * Conversion that ignores the model's timestamps and uses the current time for both.
     */
    private DbRole roleToDbRole(RoleModel roleEntity, Long projectId) {
        return roleToDbRole(roleEntity, projectId, false);
    }

    /**
     * Every call takes a new id from the generator and derives the role key from the name. With
     * preserveTimestamps, a positive model timestamp is kept while 0 or less is replaced: created
     * 1000 and modified 0 become created 1000 and modified now. predefined is true only for types
     * ADMIN and PREDEFINED, so a null type stores false.
     */
    private DbRole roleToDbRole(RoleModel roleEntity, Long projectId, boolean preserveTimestamps) {
        long currentTime = ClockUtils.epochMillis();
        long created = (preserveTimestamps && roleEntity.getCreated() > 0) ? roleEntity.getCreated() : currentTime;
        long modified = (preserveTimestamps && roleEntity.getModified() > 0) ? roleEntity.getModified() : currentTime;

        return DbRole.builder()
                .id(idGeneratorService.nextId(ROLES_TABLE_NAME))
                .roleKey(toSnakeCase(roleEntity.getName()))
                .name(roleEntity.getName())
                .created(created)
                .modified(modified)
                .actions(roleEntity.getMask())
                .bitSetActions(roleEntity.getBitSetActions())
                .description(roleEntity.getDescription())
                .projectId(projectId)
                .predefined(roleEntity.getType() == RoleType.ADMIN || roleEntity.getType() == RoleType.PREDEFINED)
                .build();
    }

    /**
     * An absent project raises NotFoundException; a SQL failure raises AccessStorageException with
     * its cause.
     */
    private Long findProjectIdByKey(String projectKey) {
        try {
            return projectsDao.getProjectId(projectKey)
                    .orElseThrow(() -> new NotFoundException("Could not find project `%s`".formatted(projectKey)));
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch project `%s`".formatted(projectKey), e);
        }
    }

    /**
     * An absent environment raises NotFoundException; a SQL failure raises AccessStorageException
     * with its cause.
     */
    private Long findEnvironmentIdByKey(String environmentKey) {
        try {
            return environmentsDao.getEnvironmentId(environmentKey).orElseThrow(
                    () -> new NotFoundException("Could not find Environment `%s`".formatted(environmentKey))
            );
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch environment `%s`".formatted(environmentKey), e);
        }
    }

    /**
     * Fetches actions for all given roles in one query and groups them by role id, keeping the
     * input order of roles; each role still costs its own project and environment lookups in
     * dbRoleToFullRole. A role with no action rows gets an empty list, and every model is typed
     * against projectKey.
     */
    private List<RoleModel> dbRolesToRoles(List<DbRole> dbRoles, String projectKey) throws SQLException {
        List<Long> roleIds = dbRoles.stream().map(DbRole::getId).toList();
        Map<Long, List<DbEnvironmentActions>> actionsByRoleId = environmentActionsDao.findActionsByRoleIds(roleIds).stream()
                .collect(Collectors.groupingBy(DbEnvironmentActions::getRoleId));
        List<RoleModel> list = new ArrayList<>();
        for (DbRole dbRole : dbRoles) {
            List<DbEnvironmentActions> actions = actionsByRoleId.getOrDefault(dbRole.getId(), List.of());
            RoleModel role = dbRoleToFullRole(dbRole, actions);
            list.add(role.toBuilder().type(getRoleType(role, dbRole.isPredefined(), projectKey)).build());
        }
        return list;
    }


    /**
     * Costs one actions query per role; used where roles are converted one at a time.
     */
    private RoleModel dbRoleToFullRole(DbRole dbRole) {
        List<DbEnvironmentActions> dbActions = getActionsByRoleId(dbRole);
        return dbRoleToFullRole(dbRole, dbActions);
    }

    private List<DbEnvironmentActions> getActionsByRoleId(DbRole dbRole) {
        try {
            return environmentActionsDao.findActionsByRoleId(dbRole.getId());
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch environment actions for role `%s`".formatted(dbRole.getName()), e);
        }
    }

    /**
     * The project key comes from the role's own project id. Actions are keyed by environment id,
     * with toMap throwing IllegalStateException if one environment appears twice for the role, and
     * entries follow the order environments come back from the DAO; an action whose environment
     * row is not found is dropped. Project Admin gets synthesized entries appended after the
     * stored ones.
     */
    private RoleModel dbRoleToFullRole(DbRole dbRole, List<DbEnvironmentActions> dbEnvironmentActions) {
        String projectKey = getProjectKeyById(dbRole.getProjectId());
        Map<Long, Long> actions = dbEnvironmentActions.stream().collect(Collectors.toMap(DbEnvironmentActions::getEnvironmentId, DbEnvironmentActions::getActions));
        Map<Long, BitSet> bitSetActions = dbEnvironmentActions.stream().collect(Collectors.toMap(DbEnvironmentActions::getEnvironmentId, DbEnvironmentActions::getBitSetActions));
        List<DbEnvironment> dbEnvironments = getEnvironmentsByIds(bitSetActions.keySet().stream().toList());
        // Copied into an ArrayList because dbEnvToRoleEnv returns an unmodifiable Stream.toList
        // result and addEnvActionsIfNeeded appends to it.
        List<EnvironmentRoleModel> environmentActions = new ArrayList<>(dbEnvToRoleEnv(bitSetActions, actions, dbEnvironments));
        addEnvActionsIfNeeded(dbRole, projectKey, environmentActions);

        return RoleModel.builder()
                .name(dbRole.getName())
                .description(dbRole.getDescription())
                .mask(dbRole.getActions())
                .bitSetActions(dbRole.getBitSetActions())
                .created(dbRole.getCreated())
                .modified(dbRole.getModified())
                .projectKey(projectKey)
                .environmentActions(environmentActions)
                .build();
    }

    /**
     * Only a role named exactly like PROJECT_ADMIN is affected. Entries for every environment of
     * the default project are appended, then for every environment of the role's project unless
     * that is the default. Example: with "dev" and "prod" in default and "qa" in p1, p1's Project
     * Admin gets three entries appended and the global one two.
     */
    private void addEnvActionsIfNeeded(DbRole dbRole, String projectKey, List<EnvironmentRoleModel> environmentActions) {
        if (!dbRole.getName().equals(PROJECT_ADMIN.getName())) {
            return;
        }

        addEnvActionsProjectAdmin(PROJECT_KEY_DEFAULT, environmentActions);
        if (!PROJECT_KEY_DEFAULT.equals(projectKey)) {
            addEnvActionsProjectAdmin(projectKey, environmentActions);
        }
    }

    /**
     * Every environment gets the same mask and the single BitSet obtained once here, so all
     * appended entries refer to that one BitSet object. SQL failures become
     * AccessStorageException.
     */
    private void addEnvActionsProjectAdmin(String projectKey, List<EnvironmentRoleModel> environmentActions) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            List<DbEnvironment> environments = environmentsDao.list(projectId);
            long mask = getProjectAdminMaskWithoutManageRoles();
            BitSet bitSetActions = getProjectAdminBitSetWithoutManageRoles();
            List<EnvironmentRoleModel> projectAdminEnvActions = environments.stream()
                    .map(env -> EnvironmentRoleModel.builder()
                            .key(env.environmentKey())
                            .mask(mask)
                            .bitSetActions(bitSetActions)
                            .dbId(env.id())
                            .build()).toList();
            environmentActions.addAll(projectAdminEnvActions);
        } catch (SQLException e) {
            log.debug("Could not retrieve environments for project '{}'", projectKey, e);
            throw new AccessStorageException("Could not retrieve environments for project: " + projectKey, e);
        }
    }

    private List<DbEnvironment> getEnvironmentsByIds(List<Long> ids) {
        try {
            return environmentsDao.findAllByIds(ids);
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch environments by ids `%s`".formatted(ids), e);
        }
    }

    /**
     * Project key for an id; NotFoundException when absent. Called once for every role converted
     * to a full model.
     */
    @Override
    public String getProjectKeyById(Long projectId) {
        try {
            return projectsDao.findById(projectId).map(DbProject::projectKey)
                    .orElseThrow(() -> new NotFoundException("Could not find project with id `%s`".formatted(projectId)));
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch project with id `%s`".formatted(projectId), e);
        }
    }

    /**
     * Builds one entry per environment row, looking its mask and BitSet up by the environment's id
     * in the two maps.
     */
    private List<EnvironmentRoleModel> dbEnvToRoleEnv(Map<Long, BitSet> bitSetActions, Map<Long, Long> actions, List<DbEnvironment> dbEnvironments) {
        return dbEnvironments.stream()
                .map(env -> EnvironmentRoleModel.builder()
                        .key(env.environmentKey())
                        .mask(actions.get(env.id()))
                        .bitSetActions(bitSetActions.get(env.id()))
                        .dbId(env.id())
                        .build()).toList();
    }

    /**
     * Splits on runs of non-word characters, joins with underscores and lower-cases. "Release
     * Manager" and "Release-Manager" both give "release_manager"; a trailing symbol vanishes
     * ("Admin!" gives "admin") but a leading one leaves an empty first token ("!Admin" gives
     * "_admin").
     */
    private String toSnakeCase(String name) {
        return Strings.join(Arrays.asList(name.split("\\W+")), '_').toLowerCase();
    }

    /**
     * Key under which roles appear in the backup.
     */
    @Override
    public String backupKey() {
        return "roles";
    }

    /**
     * Walks every project and exports only its own rows, so global roles appear once under
     * "default". The type is not exported, Project Admin entries carry no environment actions, and
     * each entry's projectKey is the project it was read from.
     */
    @Override
    public List<RoleModel> exportContent() {
        List<RoleModel> roles = new ArrayList<>();
        try {
            List<String> keys = projectsDao.getAll().stream().map(DbProject::projectKey).toList();
            for (String key : keys) {
                log.debug("Exporting roles for project with key: `{}`", key);
                roles.addAll(getRoleModels(key).stream()
                        .map(role -> RoleModel.builder()
                                .name(role.getName())
                                .description(role.getDescription())
                                .mask(role.getMask())
                                .bitSetActions(role.getBitSetActions())
                                .environmentActions(filterEnvironmentActionsFromAdminRole(role))
                                .created(role.getCreated())
                                .modified(role.getModified())
                                .projectKey(key)
                                .build())
                        .toList());
            }
            return roles;
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to export roles", e);
        }
    }

    /**
     * Filter out all environment actions of the Project Admin role, this data is reconstructed
     * from the environments imported in tandem with role import
     */
    private List<EnvironmentRoleModel> filterEnvironmentActionsFromAdminRole(RoleModel role) {
        if (PROJECT_ADMIN.getName().equalsIgnoreCase(role.getName())) {
            return Collections.emptyList();
        }
        return role.getEnvironmentActions();
    }

    private List<RoleModel> getRoleModels(String key) throws SQLException {
        Long projectId = findProjectIdByKey(key);
        List<DbRole> roles = rolesDao.findRolesByProjectId(projectId);
        return dbRolesToRoles(roles, key);
    }

    /**
     * Clears the role and environment action tables, then recreates each role in its recorded
     * project through create, so ids are newly generated and created and modified become the
     * import time. Projects and environments named by the content must already exist.
     */
    @Override
    public void importContent(List<RoleModel> content, boolean saas) {
        log.info("Deleting existing roles");
        deleteAll();
        log.info("Importing {} roles", content.size());
        for (RoleModel role : content) {
            create(role, role.getProjectKey());
        }
    }

    /**
     * The anonymous subclass keeps the List<RoleModel> type argument at runtime so Jackson can
     * deserialize the backup content.
     */
    @Override
    public TypeReference<List<RoleModel>> type() {
        return new TypeReference<>() {
        };
    }

    /**
     * Returns roles per requested project id, each list being the global roles minus Project Admin
     * followed by the project's own roles; the default project gets only its own roles. Projects
     * with no role rows of their own are absent from the map rather than mapped to global roles
     * alone. Null or empty input gives an empty map without querying.
     */
    @Override
    public Map<Long, List<RoleModel>> findAllByProjectIds(Collection<Long> projectIds) {
        if (projectIds == null || projectIds.isEmpty()) {
            return Map.of();
        }

        try {
            List<DbRole> dbRoles = rolesDao.findRolesByProjectIds(projectIds);
            if (dbRoles.isEmpty()) {
                return Map.of();
            }

            // Get project keys for mapping
            Map<Long, String> projectIdToKey = projectsDao.findAllById(projectIds).stream()
                    .collect(Collectors.toMap(DbProject::id, DbProject::projectKey));

            // Get global roles once
            Long defaultProjectId = findProjectIdByKey(PROJECT_KEY_DEFAULT);
            List<DbRole> globalRoles = rolesDao.findRolesByProjectId(defaultProjectId);
            // Converted once, typed against "default", and shared by every project's list.
            List<RoleModel> globalRoleModels = dbRolesToRoles(globalRoles, PROJECT_KEY_DEFAULT);

            // Group roles by project ID
            Map<Long, List<DbRole>> groupedByProject = dbRoles.stream()
                    .collect(Collectors.groupingBy(DbRole::getProjectId));

            Map<Long, List<RoleModel>> result = new HashMap<>();

            for (Map.Entry<Long, List<DbRole>> entry : groupedByProject.entrySet()) {
                Long projectId = entry.getKey();
                String projectKey = projectIdToKey.get(projectId);

                // A project id that has roles but no project row is skipped.
                if (projectKey == null) {
                    continue;
                }

                List<RoleModel> projectRoles = dbRolesToRoles(entry.getValue(), projectKey);

                // Add global roles (excluding Project Admin for non-default projects)
                if (!PROJECT_KEY_DEFAULT.equals(projectKey)) {
                    // Filtering is by name: a global model is kept when a global row of the same
                    // name survives removeGlobalProjectAdmin, which drops Project Admin.
                    List<DbRole> filteredGlobalRoles = removeGlobalProjectAdmin(globalRoles, projectId);
                    List<RoleModel> filteredGlobalRoleModels = globalRoleModels.stream()
                            .filter(role -> filteredGlobalRoles.stream()
                                    .anyMatch(dbRole -> dbRole.getName().equals(role.getName())))
                            .toList();
                    projectRoles = Stream.concat(filteredGlobalRoleModels.stream(), projectRoles.stream()).toList();
                }

                result.put(projectId, projectRoles);
            }

            return result;
        } catch (SQLException e) {
            log.debug("Could not find roles for project IDs", e);
            throw new AccessStorageException("Could not get roles for project IDs", e);
        }
    }
}
