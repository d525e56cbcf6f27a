/*
 * Stores and reads which users hold which roles in which project. It converts between
 * ProjectMembershipModel objects, keyed by project key and username, and DbProjectUser rows, keyed
 * by numeric project, user and role ids. Each role a user holds in a project is a separate row, so
 * a model with N roles becomes N rows, and reads group rows back by user. Keys are turned into ids
 * through the project and user DAOs and the roles service, and each SQLException is wrapped in
 * AccessStorageException. For backup, export calls getAll for each project, and import deletes
 * every row and then rebuilds each project through set.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.db.dao.AccessUsersDao;
import org.jalrenor.access.server.db.dao.ProjectUsersDao;
import org.jalrenor.access.server.db.dao.ProjectsDao;
import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.db.entity.DbProjectUser;
import org.jalrenor.access.server.db.entity.DbRole;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.mapping.cache.UserCachingRepo;
import org.jalrenor.access.server.service.backup.BackupOrder;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@BackupOrder(importAfter = {RolesStorageServiceImpl.class, UserStorageServiceImpl.class})
public class ProjectUsersStorageServiceImpl implements ProjectUsersStorageService {

    private final ProjectUsersDao dao;
    private final ProjectsDao projectsDao;
    private final AccessUsersDao usersDao;
    private final RolesStorageService rolesStorage;
    // Turns user ids into usernames for the role-based lookups. Its results are Optionals, and the
    // empty ones are dropped rather than reported.
    private final UserCachingRepo userCachingRepo;

    public ProjectUsersStorageServiceImpl(ProjectUsersDao dao, ProjectsDao projectsDao, AccessUsersDao usersDao,
                                          RolesStorageService rolesStorage, UserCachingRepo userCachingRepo) {
        this.dao = dao;
        this.projectsDao = projectsDao;
        this.usersDao = usersDao;
        this.rolesStorage = rolesStorage;
        this.userCachingRepo = userCachingRepo;
    }

    // Replaces the roles of only the listed users in the project. It deletes all of their existing
    // rows and inserts rows for the new roles, and members who are not listed keep their rows. One
    // timestamp is taken and used both as the returned models' modified value and as the users'
    // last-modified value.
    @Override
    public List<ProjectMembershipModel> set(String projectKey, List<ProjectMembershipModel> users) {
        try {
            long timeStamp = System.currentTimeMillis();
            long projectId = findProjectId(projectKey);
            // Throws NotFoundException if any username is unknown, and this happens before any row
            // is deleted.
            UserMembershipResult result = getDbListAndRenameRolesIfNeeded(projectId, users, timeStamp);
            List<DbProjectUser> dbProjectUsers = result.dbProjectUsers();
            List<ProjectMembershipModel> updatedUsers = result.projectMembershipModels();
            Set<Long> userIds = result.userIds();

            // Deleting must come first: if the order were reversed, the delete would also remove
            // the rows just inserted for these users.
            dao.delete(projectId, userIds);
            dao.create(dbProjectUsers);
            usersDao.updateUsersLastModified(
                    updatedUsers.stream().map(ProjectMembershipModel::getName).toList(),
                    timeStamp
            );

            return updatedUsers;
        } catch (SQLException e) {
            log.debug("Could not add users to project '{}'", projectKey, e);
            throw new AccessStorageException("Could not add users to project", e);
        }
    }


    // The project lookup sits outside the try, so an unknown project still throws
    // ProjectNotFoundException, while an unknown user yields an empty Optional.
    @Override
    public Optional<ProjectMembershipModel> get(String projectKey, String userName) {
        long projectId = findProjectId(projectKey);
        try {
            long userId = findUserId(userName);
            List<DbProjectUser> dbProjectUser = dao.findByUser(projectId, userId);
            if (dbProjectUser.isEmpty()) {
                return Optional.empty();
            }
            // Only the name, project key and roles are filled in; created and modified are left
            // unset, unlike in getAll.
            return dbProjectUserToMembership(dbProjectUser, projectKey, userName);
        } catch (NotFoundException e) {
            log.debug("Could not find user '{}' in project '{}'", userName, projectKey, e);
            return Optional.empty();
        } catch (SQLException e) {
            log.debug("Could not find user '{}' in project '{}'", userName, projectKey, e);
            throw new AccessStorageException("Could not find user", e);
        }
    }

    // Returns one model per member, with all of that member's roles gathered from their rows and
    // the timestamps taken from the user record.
    @Override
    public List<ProjectMembershipModel> getAll(String projectKey) {
        try {
            long projectId = findProjectId(projectKey);
            List<DbProjectUser> dbProjectUsers = dao.findAll(projectId);
            if (dbProjectUsers.isEmpty()) {
                return List.of();
            }
            return getMembershipModelList(dbProjectUsers, projectKey);
        } catch (SQLException e) {
            log.debug("Could not find users in project '{}'", projectKey, e);
            throw new AccessStorageException("Could not get users", e);
        }
    }

    // The role name is resolved within this project. Any user id the cache cannot map to a name is
    // silently left out of the result.
    @Override
    public Set<String> getAllUsers(String projectKey, String role) {
        try {
            long projectId = findProjectId(projectKey);
            long roleId = rolesStorage.findRoleId(role, projectId);
            Set<Long> userIds = dao.findAll(projectId, roleId).stream().map(DbProjectUser::userId).collect(Collectors.toSet());
            return userCachingRepo.getUsernamesByIds(userIds).values().stream().flatMap(Optional::stream).collect(Collectors.toSet());
        } catch (SQLException e) {
            log.debug("Could not find users in project `{}`; role `{}`", projectKey, role, e);
            throw new AccessStorageException("Could not get users", e);
        }
    }

    // Loads the rows for the role name across every project, then keeps only the projects whose
    // keys were found. Unknown keys, and projects where nobody holds the role, get no entry in the
    // map.
    @Override
    public Map<String, Set<String>> getAllUsersByProjectKey(Set<String> projectKeys, String role) {
        try {
            Map<Long, String> projectIds = findProjectIds(projectKeys.stream().toList());

            Map<Long, Set<Long>> adminUsers =
                    dao.findAllForRoleName(role).stream().collect(Collectors.groupingBy(DbProjectUser::projectId,
                            Collectors.mapping(DbProjectUser::userId, Collectors.toSet())));

            return adminUsers.entrySet().stream().
                    filter(entry -> projectIds.containsKey(entry.getKey())).
                    collect(Collectors.toMap(entry -> projectIds.get(entry.getKey()),
                            entry -> userCachingRepo.getUsernamesByIds(entry.getValue()).
                                    values().stream().flatMap(Optional::stream).collect(Collectors.toSet())));
        } catch (SQLException e) {
            log.debug("Could not find users in projects `{}`; role `{}`", projectKeys, role, e);
            throw new AccessStorageException("Could not get users", e);
        }
    }

    // The project is resolved before the empty check, so an unknown project throws even when the
    // set is empty. Any unknown username throws NotFoundException before the delete runs, so then
    // nothing is removed.
    @Override
    public void delete(String projectKey, Set<String> users) {
        try {
            long projectId = findProjectId(projectKey);
            if (users.isEmpty()) {
                log.debug("Could not remove users from project '{}'; no users were provided", projectKey);
                return;
            }
            Set<Long> userIds = new HashSet<>();
            users.forEach(user -> userIds.add(findUserId(user)));
            dao.delete(projectId, userIds);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not remove users from project", e);
        }
    }

    @Override
    public void deleteAll(String projectKey) {
        try {
            long projectId = findProjectId(projectKey);
            dao.deleteAllForProject(projectId);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not remove users from project", e);
        }
    }

    // Removes every membership row in every project; importContent relies on this before it
    // rebuilds.
    @Override
    public void deleteAll() {
        try {
            dao.deleteAll();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not remove users from all projects", e);
        }
    }

    // An unknown user throws NotFoundException rather than returning false.
    @Override
    public boolean isProjectRoleMember(String projectKey, String username, String role) {
        try {
            long projectId = findProjectId(projectKey);
            long roleId = rolesStorage.findRoleId(role, projectId);
            long userId = findUserId(username);
            return dao.exists(projectId, roleId, userId);
        } catch (SQLException e) {
            log.debug("Could not check project role membership {}", projectKey, e);
            throw new AccessStorageException("Could not check project role membership", e);
        }
    }

    // Works in bulk: one user fetch and one role fetch cover all the rows, and then the rows are
    // grouped by user id. For example, rows (u1,r1), (u1,r2) and (u2,r1) give two models, with u1
    // holding the names of r1 and r2. Role ids that findByIds does not return are dropped. The
    // list order follows the grouping map, not the row order.
    private List<ProjectMembershipModel> getMembershipModelList(List<DbProjectUser> dbProjectUsers, String projectKey) {
        Map<Long, DbUser> userIdToDbUserMap = fetchUsersByIds(dbProjectUsers.stream().map(DbProjectUser::userId).toList());

        Set<Long> roleIds = dbProjectUsers.stream().map(DbProjectUser::roleId).collect(Collectors.toSet());
        Map<Long, RoleModel> roleIdToModel = rolesStorage.findByIds(roleIds);

        return dbProjectUsers.stream()
                .collect(Collectors.groupingBy(DbProjectUser::userId))
                .entrySet()
                .stream()
                .map(entry -> {
                    Long userId = entry.getKey();
                    List<String> roles = entry.getValue().stream()
                            .map(dbProjectUser -> roleIdToModel.get(dbProjectUser.roleId()))
                            .filter(Objects::nonNull)
                            .map(RoleModel::getName)
                            .toList();
                    DbUser user = userIdToDbUserMap.get(userId);
                    return ProjectMembershipModel.builder()
                            .name(user.getUsername())
                            .projectKey(projectKey)
                            .roles(roles)
                            .created(user.getCreated())
                            .modified(user.getModified())
                            .build();
                }).toList();
    }

    // Looks up each role name with a separate findRoleName call, one per row.
    private Optional<ProjectMembershipModel> dbProjectUserToMembership(List<DbProjectUser> dbUser, String projectKey, String userName) {
        List<String> roles = dbUser.stream().map(user -> rolesStorage.findRoleName(user.roleId())).toList();
        return Optional.of(ProjectMembershipModel.builder().projectKey(projectKey).name(userName).roles(roles).build());
    }

    // Builds the rows to insert and the models to return for set. It loops over the users found in
    // the database and matches each back to its input model through the lower-cased, trimmed name.
    // Each role is looked up by its snake-cased form, and the name stored in the database replaces
    // the spelling given in the input.
    private UserMembershipResult getDbListAndRenameRolesIfNeeded(long projectId, List<ProjectMembershipModel> users, long timeStamp) {
        List<DbProjectUser> dbProjectUsers = new ArrayList<>();
        List<ProjectMembershipModel> updatedUsers = new ArrayList<>();
        Map<String, Long> usersNamesAndIds = fetchUserIds(users.stream().map(ProjectMembershipModel::getName).toList());
        // Collectors.toMap throws IllegalStateException if two input models lower-trim to the same
        // name.
        Map<String, ProjectMembershipModel> usernameToModel = users.stream()
                .collect(Collectors.toMap(user -> UsersUtil.lowerTrimUsername(user.getName()), user -> user));

        Set<String> allRoleNames = users.stream()
                .flatMap(user -> user.getRoles().stream())
                .collect(Collectors.toSet());
        Map<String, DbRole> roleNameToDbRole = rolesStorage.findRolesByNames(allRoleNames, projectId);

        for (Map.Entry<String, Long> entry : usersNamesAndIds.entrySet()) {
            String username = entry.getKey();
            Long userId = entry.getValue();
            ProjectMembershipModel user = usernameToModel.get(UsersUtil.lowerTrimUsername(username));
            List<String> correctedRoles = new ArrayList<>();
            for (String role : user.getRoles()) {
                // For example, "Project Admin" is looked up as "project_admin", and the DbRole
                // name found there is what the returned model shows.
                DbRole dbRole = roleNameToDbRole.get(toSnakeCase(role));
                correctedRoles.add(dbRole.getName());
                DbProjectUser dbUser = DbProjectUser.builder()
                        .projectId(projectId)
                        .userId(userId)
                        .roleId(dbRole.getId())
                        .build();
                dbProjectUsers.add(dbUser);
            }
            // toBuilder carries over the old roles, so they are cleared before the corrected set
            // is added. The HashSet collapses repeated role names.
            ProjectMembershipModel updatedUser = user.toBuilder()
                    .clearRoles()
                    .roles(new HashSet<>(correctedRoles))
                    .modified(timeStamp)
                    .build();
            updatedUsers.add(updatedUser);
        }

        // The user ids are the database ids of every user found, and set deletes the old rows of
        // exactly these ids.
        return new UserMembershipResult(dbProjectUsers, new HashSet<>(usersNamesAndIds.values()), updatedUsers);
    }

    // Splits on runs of non-word characters, joins the pieces with underscores and lower-cases the
    // result. For example, "Read-Only User" becomes "read_only_user".
    private String toSnakeCase(String name) {
        return Strings.join(Arrays.asList(name.split("\\W+")), '_').toLowerCase();
    }

    // An unknown key throws ProjectNotFoundException, and a SQL failure becomes
    // AccessStorageException.
    private Long findProjectId(String projectKey) {
        try {
            return projectsDao.getProjectId(projectKey)
                    .orElseThrow(() -> new ProjectNotFoundException("Could not find project `%s`".formatted(projectKey)));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find project `%s`".formatted(projectKey));
        }
    }

    // Maps each id to its key. Keys with no project are simply absent from the map, and duplicate
    // input keys collapse through the HashSet.
    private Map<Long, String> findProjectIds(List<String> projectKey) throws SQLException {
        return projectsDao.findAllByKeys(new HashSet<>(projectKey)).stream().collect(Collectors.toMap(DbProject::id, DbProject::projectKey));
    }

    // An unknown username throws NotFoundException, and a SQL failure becomes
    // AccessStorageException.
    private long findUserId(String username) {
        try {
            return usersDao.findUserIdByUsername(username)
                    .orElseThrow(() -> new NotFoundException("Could not find user: `%s`".formatted(username)));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find user: `%s`".formatted(username));
        }
    }

    // Keyed by user id, so getMembershipModelList can find the user record for each grouped row.
    private Map<Long, DbUser> fetchUsersByIds(List<Long> userIds) {
        try {
            List<DbUser> fetchedUsers = usersDao.findUsers(new UserFilter(null, null, true, null), userIds);
            return fetchedUsers.stream()
                    .collect(Collectors.toMap(DbUser::getId, user -> user));
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to fetch users", e);
        }
    }

    // The map is keyed by the username as the database returns it. Each requested name is checked
    // in lower-cased form, and the first miss throws NotFoundException. For example, "Alice"
    // passes when the database returns "alice".
    private Map<String, Long> fetchUserIds(List<String> usernames) {
        try {
            List<DbUser> fetchedUsers = usersDao.findUsersByUsernames(usernames);
            Map<String, Long> result = fetchedUsers.stream()
                    .collect(Collectors.toMap(DbUser::getUsername, DbUser::getId));
            for (String username : usernames) {
                if (!result.containsKey(username.toLowerCase())) {
                    throw new NotFoundException("Could not find user: `%s`".formatted(username));
                }
            }
            return result;
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to fetch users", e);
        }
    }

    // Loads every role the user holds in any project and keeps those whose name equals roleName
    // exactly, case included. It then returns the project key of each such role. An unknown user
    // yields an empty list.
    @Override
    public List<String> getAllProjectsByGlobalRoleAndUser(String roleName, String username) {
        try {
            OptionalLong userId = usersDao.findUserIdByUsername(username);
            if (userId.isEmpty()) {
                return Collections.emptyList();
            }
            List<DbProjectUser> dbProjectUsers = dao.findByUserIds(List.of(userId.getAsLong()));
            Set<Long> roleIds = dbProjectUsers.stream().map(DbProjectUser::roleId).collect(Collectors.toSet());
            return rolesStorage.findByIds(roleIds).values().stream()
                    .filter(role -> role.getName().equals(roleName))
                    .map(RoleModel::getProjectKey)
                    .toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find projects", e);
        }
    }

    // A user with several roles in one project contributes that project id once per row. An
    // unknown user yields an empty list.
    @Override
    public List<String> getAllProjectsByUser(String username) {
        try {
            OptionalLong userId = usersDao.findUserIdByUsername(username);
            if (userId.isEmpty()) {
                return Collections.emptyList();
            }
            List<DbProjectUser> dbProjectUsers = dao.findByUserIds(List.of(userId.getAsLong()));
            List<Long> projectIds = dbProjectUsers.stream().map(DbProjectUser::projectId).toList();

            return projectsDao.findByIds(projectIds).stream()
                    .map(DbProject::projectKey).toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find projects", e);
        }
    }

    // Produces one model per user and project pair, found for any of the given usernames. Each
    // step returns an empty list as soon as there is nothing to look up.
    @Override
    public List<ProjectMembershipModel> getAllMembershipsByUsers(Collection<String> usernames) {
        if (usernames == null || usernames.isEmpty()) {
            return Collections.emptyList();
        }

        try {
            List<DbUser> dbUsers = usersDao.findUsersByUsernames(usernames.stream().toList());
            if (dbUsers.isEmpty()) {
                return Collections.emptyList();
            }

            Map<Long, String> userIdToUsername = dbUsers.stream()
                    .collect(Collectors.toMap(DbUser::getId, DbUser::getUsername));

            List<Long> userIds = new ArrayList<>(userIdToUsername.keySet());
            List<DbProjectUser> dbProjectUsers = dao.findByUserIds(userIds);
            if (dbProjectUsers.isEmpty()) {
                return Collections.emptyList();
            }

            Set<Long> projectIds = dbProjectUsers.stream()
                    .map(DbProjectUser::projectId)
                    .collect(Collectors.toSet());
            Map<Long, String> projectIdToKey = projectsDao.findByIds(new ArrayList<>(projectIds)).stream()
                    .collect(Collectors.toMap(DbProject::id, DbProject::projectKey));

            // The grouping key joins the user id and project id. For example, rows (user 7,
            // project 3, r1) and (user 7, project 3, r2) share the key "7:3" and become one model
            // with two roles.
            return dbProjectUsers.stream()
                    .collect(Collectors.groupingBy(pu -> pu.userId() + ":" + pu.projectId()))
                    .values()
                    .stream()
                    .map(memberships -> {
                        DbProjectUser first = memberships.get(0);
                        String username = userIdToUsername.get(first.userId());
                        String projectKey = projectIdToKey.get(first.projectId());
                        // Each role name is looked up separately, one findRoleName call per row.
                        List<String> roles = memberships.stream()
                                .map(m -> rolesStorage.findRoleName(m.roleId()))
                                .toList();
                        return ProjectMembershipModel.builder()
                                .name(username)
                                .projectKey(projectKey)
                                .roles(roles)
                                .build();
                    })
                    .toList();
        } catch (SQLException e) {
            log.error("Could not get all memberships for users", e);
            throw new AccessStorageException("Could not get all memberships for users", e);
        }
    }

    // Names this service's section in a backup.
    @Override
    public String backupKey() {
        return "project_users";
    }

    // Issues one getAll per project, so the export holds every membership of every project, with
    // timestamps.
    @Override
    public List<ProjectMembershipModel> exportContent() {
        try {
            List<String> projectKeys = projectsDao.getAll().stream().map(DbProject::projectKey).toList();
            return projectKeys.stream().flatMap(projectKey -> getAll(projectKey).stream()).toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to export project users", e);
        }
    }

    // Clears all memberships before recreating them from the content. Only SQLRuntimeException is
    // wrapped here; any other exception propagates unchanged.
    @Override
    public void importContent(List<ProjectMembershipModel> content, boolean saas) {
        try {
            log.info("Deleting existing project users");
            deleteAll();
            create(content);
        } catch (SQLRuntimeException e) {
            log.info("Could not import project users", e);
            throw new AccessStorageException("Could not import project users", e);
        }
    }

    // Drops memberships whose name exists in the database neither as given nor lower-cased, and
    // removes models that are equal to each other. It also removes roles that differ only in case,
    // keeping the first spelling: for example, ["Admin","admin","Viewer"] becomes
    // ["Admin","Viewer"].
    private List<ProjectMembershipModel> keepOnlyDbUsers(List<ProjectMembershipModel> content) {
        Set<String> names = content.stream()
                .map(ProjectMembershipModel::getName)
                .filter(StringUtils::isNoneBlank)
                .collect(Collectors.toSet());
        Set<String> usersInDb;
        try {
            usersInDb = usersDao.findUsersByUsernames(names).stream().
                    map(DbUser::getUsername).collect(Collectors.toSet());
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find users, : {}", e);
        }

        return content.stream()
                .distinct()
                .filter(membership -> usersInDb.contains(membership.getName()) || usersInDb.contains(membership.getName().toLowerCase()))
                .map(projectMembershipModel -> {
                    Set<String> seen = new HashSet<>();
                    List<String> roles = projectMembershipModel.getRoles().stream()
                            .filter(role -> seen.add(role.toLowerCase()))
                            .toList();
                    return projectMembershipModel.toBuilder().clearRoles().roles(roles).build();
                }).toList();
    }

    // Groups the filtered memberships by project key and calls set once per project. An unknown
    // project key throws ProjectNotFoundException, which importContent does not catch.
    private void create(List<ProjectMembershipModel> content) {
        List<ProjectMembershipModel> normalizedMembers = keepOnlyDbUsers(content);
        log.info("Importing {} project users", normalizedMembers.size());
        Map<String, List<ProjectMembershipModel>> groupedByProjectKey = normalizedMembers.stream().collect(Collectors.groupingBy(ProjectMembershipModel::getProjectKey));
        groupedByProjectKey.forEach(this::set);
    }

    // The anonymous subclass keeps the generic list type at runtime, so Jackson can read the
    // backup content as ProjectMembershipModel objects.
    @Override
    public TypeReference<List<ProjectMembershipModel>> type() {
        return new TypeReference<>() {
        };
    }

    // Projects with no rows have no entry in the result, and rows whose project id has no matching
    // project record are skipped. Each entry holds models built just as getAll builds them.
    @Override
    public Map<Long, List<ProjectMembershipModel>> getAllByProjectIds(Collection<Long> projectIds) {
        if (projectIds == null || projectIds.isEmpty()) {
            return Map.of();
        }

        try {
            List<DbProjectUser> dbProjectUsers = dao.findAllByProjectIds(projectIds);
            if (dbProjectUsers.isEmpty()) {
                return Map.of();
            }

            Map<Long, String> projectIdToKey = projectsDao.findAllById(projectIds).stream()
                    .collect(Collectors.toMap(DbProject::id, DbProject::projectKey));

            Map<Long, List<DbProjectUser>> groupedByProject = dbProjectUsers.stream().
                    collect(Collectors.groupingBy(DbProjectUser::projectId));

            Map<Long, List<ProjectMembershipModel>> result = new HashMap<>();

            for (Map.Entry<Long, List<DbProjectUser>> entry : groupedByProject.entrySet()) {
                Long projectId = entry.getKey();
                String projectKey = projectIdToKey.get(projectId);

                if (projectKey != null) {
                    List<ProjectMembershipModel> memberships = getMembershipModelList(entry.getValue(), projectKey);
                    result.put(projectId, memberships);
                }
            }

            return result;
        } catch (SQLException e) {
            log.debug("Could not find users for project IDs", e);
            throw new AccessStorageException("Could not get users for project IDs", e);
        }
    }

    // Carries the rows to insert, the user ids whose old rows set deletes, and the models set
    // returns.
    private record UserMembershipResult(List<DbProjectUser> dbProjectUsers, Set<Long> userIds,
                                        List<ProjectMembershipModel> projectMembershipModels) {
    }
}
