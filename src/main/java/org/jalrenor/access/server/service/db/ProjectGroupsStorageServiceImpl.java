/*
 * Records which access groups hold which roles in which projects, translating between the project
 * keys, group names and role names used by callers and the numeric ids kept in project-group rows.
 * Most public methods first turn the project key into an id with findProjectId, then query or
 * change rows through the project-groups DAO. Group names are resolved through either the groups
 * DAO or the group cache. Writes go through set, which replaces the rows of the listed groups and
 * stamps those groups as modified; backup import clears every row and replays set once per
 * project. SQL failures are wrapped in AccessStorageException.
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
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.db.dao.AccessGroupsDao;
import org.jalrenor.access.server.db.dao.ProjectGroupsDao;
import org.jalrenor.access.server.db.dao.ProjectsDao;
import org.jalrenor.access.server.db.entity.DbGroup;
import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.db.entity.DbProjectGroup;
import org.jalrenor.access.server.db.entity.DbRole;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.service.backup.BackupOrder;
import org.jalrenor.access.server.service.group.GroupsFilterSpec;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.stereotype.Service;

/**
 * importAfter names the roles and groups storage services because importContent keeps only groups
 * already in the database, and set resolves role names against stored roles, so both must already
 * be present.
 */
@Service
@Slf4j
@BackupOrder(importAfter = {RolesStorageServiceImpl.class, GroupStorageServiceImpl.class})
public class ProjectGroupsStorageServiceImpl implements ProjectGroupsStorageService {

    // Project-group rows, each joining one project id, one group id and one role id, so a group
    // with three roles in a project has three rows.
    private final ProjectGroupsDao dao;
    private final ProjectsDao projectsDao;
    private final AccessGroupsDao groupsDao;
    private final RolesStorageService rolesStorage;
    // Maps group ids to names and back in the read paths; ids or names it cannot resolve come back
    // as empty Optionals and are skipped by the callers.
    private final GroupCachingRepo groupCachingRepo;

    public ProjectGroupsStorageServiceImpl(ProjectGroupsDao dao,
                                           ProjectsDao projectsDao,
                                           AccessGroupsDao groupsDao,
                                           RolesStorageService rolesStorage,
                                           GroupCachingRepo groupCachingRepo) {
        this.dao = dao;
        this.projectsDao = projectsDao;
        this.groupsDao = groupsDao;
        this.rolesStorage = rolesStorage;
        this.groupCachingRepo = groupCachingRepo;
    }

    // Replaces the rows of only the listed groups: their existing rows in the project are deleted
    // and one row per group and role is created, while groups not in the list keep their rows.
    // Returns the models with roles renamed to the stored role names and modified set to the
    // call's timestamp.
    @Override
    public List<ProjectMembershipModel> set(String projectKey, List<ProjectMembershipModel> groups) {
        try {
            // One timestamp is used for both the returned models and the groups' modification
            // date, so the two agree.
            long timeStamp = System.currentTimeMillis();
            long projectId = findProjectId(projectKey);
            // Unknown group names raise NotFoundException here, before any row is deleted.
            GroupMembershipResult result = getDbListAndRenameRolesIfNeeded(projectId, groups, timeStamp);
            List<DbProjectGroup> dbProjectGroups = result.dbProjectGroups;
            List<ProjectMembershipModel> updatedGroups = result.projectMembershipModels;
            Set<Long> groupIds = result.groupIds;
            // Deleting before creating removes roles that were dropped from a group's list; only
            // the ids of the listed groups are deleted.
            dao.delete(projectId, groupIds);
            dao.create(dbProjectGroups);
            // Update modification date of all the related groups.
            groupsDao.setModified(updatedGroups.stream().map(ProjectMembershipModel::getName).toList(), timeStamp);
            return updatedGroups;
        } catch (SQLException e) {
            log.debug("Could not add groups to project {}", projectKey, e);
            throw new AccessStorageException("Could not add groups to project", e);
        }
    }

    // findProjectId sits outside the try, so an unknown project propagates as an exception, while
    // an unknown group is caught below and yields an empty Optional.
    @Override
    public Optional<ProjectMembershipModel> get(String projectKey, String groupName) {
        long projectId = findProjectId(projectKey);
        try {
            long groupId = findGroupId(groupName);
            List<DbProjectGroup> dbProjectGroups = dao.find(projectId, groupId);
            if (dbProjectGroups.isEmpty()) {
                return Optional.empty();
            }
            // The rows are all for one group, one row per role, so their role ids become the
            // model's role list.
            return dbProjectGroupToMembership(dbProjectGroups, projectKey, groupName);
        } catch (SQLException e) {
            log.debug("Could not find group {} in project {}", groupName, projectKey, e);
            throw new AccessStorageException("Could not find group", e);
        } catch (NotFoundException e) {
            log.debug("Could not find group {} in project {}", groupName, projectKey, e);
            return Optional.empty();
        }
    }

    // Returns one model per group in the project, carrying the group's created and modified dates.
    @Override
    public List<ProjectMembershipModel> getAll(String projectKey) {
        try {
            long projectId = findProjectId(projectKey);
            List<DbProjectGroup> dbProjectGroups = dao.findAll(projectId);
            return getMembershipModelList(dbProjectGroups, projectKey);
        } catch (SQLException e) {
            log.debug("Could not find groups in project {}", projectKey, e);
            throw new AccessStorageException("Could not get groups", e);
        }
    }

    // The role is resolved within this project's scope; group ids the cache cannot name are
    // dropped by the flatMap.
    @Override
    public Set<String> getAllGroups(String projectKey, String role) {
        try {
            long projectId = findProjectId(projectKey);
            long roleId = rolesStorage.findRoleId(role, projectId);
            var groupIds = dao.findAll(projectId, roleId).stream()
                    .map(DbProjectGroup::groupId)
                    .collect(Collectors.toSet());
            return groupCachingRepo.getGroupNamesByIds(groupIds).values().stream()
                    .flatMap(Optional::stream)
                    .collect(Collectors.toSet());
        } catch (SQLException e) {
            log.debug("Could not get groups in project {}", projectKey, e);
            throw new AccessStorageException("Could not get groups", e);
        }
    }

    // Reads every row for the role across all projects, then keeps only the requested projects.
    // Keys that match no project, and projects with no rows for the role, are absent from the
    // result.
    @Override
    public Map<String, Set<String>> getAllGroupsByProjectKey(Set<String> projectKeys, String role) {
        try {
            // Maps project id to key so that rows, which hold only ids, can be reported under
            // their keys.
            Map<Long, String> projectIds = findProjectIds(projectKeys.stream().toList());
            Map<Long, Set<Long>> groupIdsByProjectId = dao.findAllByRole(role).stream()
                    .collect(Collectors.groupingBy(DbProjectGroup::projectId, Collectors.mapping(DbProjectGroup::groupId, Collectors.toSet())));
            return groupIdsByProjectId.entrySet().stream()
                    .filter(entry -> projectIds.containsKey(entry.getKey()))
                    .collect(Collectors.toMap(entry -> projectIds.get(entry.getKey()),
                            entry -> groupCachingRepo.getGroupNamesByIds(entry.getValue()).values().stream()
                                    .flatMap(Optional::stream)
                                    .collect(Collectors.toSet())));
        } catch (SQLException e) {
            log.debug("Could not find users in projects `{}`; role `{}`", projectKeys, role, e);
            throw new AccessStorageException("Could not get users", e);
        }
    }

    // The project is looked up before the empty check, so an unknown project throws even when no
    // groups are given.
    @Override
    public void remove(String projectKey, Set<String> groups) {
        try {
            long projectId = findProjectId(projectKey);
            if (groups.isEmpty()) {
                log.debug("Could not remove groups from project '{}'; no groups were provided", projectKey);
                return;
            }
            Set<Long> groupIds = new HashSet<>();
            // Every name is resolved before the delete, so one unknown group throws
            // NotFoundException and nothing is removed.
            groups.forEach(group -> groupIds.add(findGroupId(group)));
            dao.delete(projectId, groupIds);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not remove groups from project", e);
        }
    }

    @Override
    public void deleteAll(String projectKey) {
        try {
            long projectId = findProjectId(projectKey);
            dao.deleteAllForProject(projectId);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not remove groups from project", e);
        }
    }

    @Override
    public void deleteAll() {
        try {
            dao.deleteAll();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not remove groups from all projects", e);
        }
    }

    // An unknown project, role or group throws rather than returning false.
    @Override
    public boolean isProjectRoleMember(String projectKey, String groupName, String role) {
        try {
            long projectId = findProjectId(projectKey);
            long roleId = rolesStorage.findRoleId(role, projectId);
            long groupId = findGroupId(groupName);
            return dao.exists(projectId, roleId, groupId);
        } catch (SQLException e) {
            log.debug("Could not check project role membership {}", projectKey, e);
            throw new AccessStorageException("Could not check project role membership", e);
        }
    }

    @Override
    public Set<Long> getAllGroupsIds(String projectKey) {
        try {
            return dao.findAll(findProjectId(projectKey)).stream()
                    .map(DbProjectGroup::groupId)
                    .collect(Collectors.toSet());
        } catch (SQLException e) {
            log.debug("Could not get group ids {}", projectKey, e);
            throw new AccessStorageException("Could not get group ids", e);
        }
    }

    @Override
    public Set<Long> getAllRoleGroupIds(String projectKey, String role) {
        try {
            long projectId = findProjectId(projectKey);
            long roleId = rolesStorage.findRoleId(role, projectId);
            return dao.findAll(projectId, roleId).stream()
                    .map(DbProjectGroup::groupId)
                    .collect(Collectors.toSet());
        } catch (SQLException e) {
            log.debug("Could not get role group ids {}", projectKey, e);
            throw new AccessStorageException("Could not get role group ids", e);
        }
    }

    // Maps each group name to the keys of the projects where it holds the role. Only "Project
    // Admin" is resolved through the list-returning findRoleId overload; any other role is
    // resolved in the scope of the "default" project. For example, if group a holds the role in p1
    // and p2, the result has a -> [p1, p2].
    @Override
    public Map<String, List<String>> getAllProjectsByGlobalRoleAndGroups(String roleName, List<String> groups) {
        try {
            Map<String, Optional<Long>> groupNameToId = groupCachingRepo.getGroupIdsByNames(groups);
            // Names the cache cannot resolve are dropped, so unknown groups are absent from the
            // result rather than raising.
            List<Long> ids = groupNameToId.values().stream().filter(Optional::isPresent).map(Optional::get).toList();

            Long projectId = findProjectId("default");
            List<Long> roleIds = "Project Admin".equals(roleName) ?
                    rolesStorage.findRoleId(roleName) : List.of(rolesStorage.findRoleId(roleName, projectId));
            List<DbProjectGroup> dbProjectGroups = findGroupsByRoleIdsAndGroupIds(roleIds, ids);

            Set<Long> projectIds = dbProjectGroups.stream().map(DbProjectGroup::projectId).collect(Collectors.toSet());
            Map<Long, String> projects = projectsDao.findAllById(projectIds).stream()
                    .collect(Collectors.toMap(DbProject::id, DbProject::projectKey));
            return dbProjectGroups.stream()
                    .map(dbProjectGroup -> Pair.of(groupCachingRepo.getGroupNameById(dbProjectGroup.groupId()).orElse(null),
                            projects.get(dbProjectGroup.projectId())))
                    .filter(p -> p.getLeft() != null) // Skip groups whose name was not found
                    .collect(Collectors.groupingBy(Pair::getLeft, Collectors.mapping(Pair::getRight, Collectors.toList())));
        } catch (SQLException e) {
            log.debug("Could not get all projects managed by groups {}", groups, e);
            throw new AccessStorageException("Could not get all projects managed by groups", e);
        }
    }

    // Returns the key of every project where any of the named groups holds any role. Each project
    // appears once, because the project ids are gathered into a set, and unknown names are
    // skipped.
    @Override
    public List<String> getAllProjectsByGroups(Collection<String> groups) {
        try {
            Map<String, Optional<Long>> groupNameToId = groupCachingRepo.getGroupIdsByNames(groups);
            List<Long> ids = groupNameToId.values().stream()
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .toList();

            List<DbProjectGroup> dbProjectGroups = dao.findByGroupIds(ids);
            Set<Long> projectIds = dbProjectGroups.stream().map(DbProjectGroup::projectId).collect(Collectors.toSet());
            return projectsDao.findAllById(projectIds).stream().map(DbProject::projectKey).toList();
        } catch (SQLException e) {
            log.debug("Could not get all projects by groups {}", groups, e);
            throw new AccessStorageException("Could not get all projects by groups", e);
        }
    }

    // Builds one model per pair of group and project, listing the role of each row in that pair. A
    // null or empty input, groups unknown to the cache, and groups without rows all give an empty
    // list.
    @Override
    public List<ProjectMembershipModel> getAllMembershipsByGroups(Collection<String> groupNames) {
        if (groupNames == null || groupNames.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            Map<String, Optional<Long>> groupNameToId = groupCachingRepo.getGroupIdsByNames(groupNames);
            // Inverts the name-to-id map. If two requested names resolve to the same id, toMap
            // throws IllegalStateException.
            Map<Long, String> groupIdToName = groupNameToId.entrySet().stream()
                    .filter(entry -> entry.getValue().isPresent())
                    .collect(Collectors.toMap(entry -> entry.getValue().get(), Map.Entry::getKey));

            if (groupIdToName.isEmpty()) {
                return Collections.emptyList();
            }

            List<Long> groupIds = new ArrayList<>(groupIdToName.keySet());
            List<DbProjectGroup> dbProjectGroups = dao.findByGroupIds(groupIds);

            if (dbProjectGroups.isEmpty()) {
                return Collections.emptyList();
            }

            Set<Long> projectIds = dbProjectGroups.stream()
                    .map(DbProjectGroup::projectId)
                    .collect(Collectors.toSet());
            Map<Long, String> projectIdToKey = projectsDao.findAllById(projectIds).stream()
                    .collect(Collectors.toMap(DbProject::id, DbProject::projectKey));

            // The key joins the two ids, so group 7 in project 3 groups under "7:3" and its rows
            // for different roles fall together. The order of the resulting models is not defined.
            return dbProjectGroups.stream()
                    .collect(Collectors.groupingBy(
                            pg -> pg.groupId() + ":" + pg.projectId()))
                    .values().stream()
                    .map(memberships -> {
                        DbProjectGroup first = memberships.get(0);
                        String groupName = groupIdToName.get(first.groupId());
                        String projectKey = projectIdToKey.get(first.projectId());
                        // Each role name is looked up separately per row.
                        List<String> roles = memberships.stream()
                                .map(m -> rolesStorage.findRoleName(m.roleId()))
                                .toList();
                        return ProjectMembershipModel.builder()
                                .name(groupName)
                                .projectKey(projectKey)
                                .roles(roles)
                                .build();
                    })
                    .toList();
        } catch (SQLException e) {
            log.error("Could not get all memberships for groups", e);
            throw new AccessStorageException("Could not get all memberships for groups", e);
        }
    }

    // Wraps SQLException so callers get the unchecked AccessStorageException.
    private List<DbProjectGroup> findGroupsByRoleIdsAndGroupIds(List<Long> roleIds, List<Long> groupIds) {
        try {
            return dao.findByRoleIdsAndGroupIds(roleIds, groupIds);
        } catch (SQLException e) {
            log.debug("Could not find groups by role id {} and groups {}",
                    roleIds, groupIds, e);
            throw new AccessStorageException("Could not find groups by role id and groups", e);
        }
    }

    // Loads the groups of all the rows in one filtered query, then groups the rows by group id to
    // build one model per group with its name, dates and role names. Role ids with no model in the
    // roles storage are dropped from the list. Any exception from the group query, not only
    // SQLException, is wrapped.
    private List<ProjectMembershipModel> getMembershipModelList(List<DbProjectGroup> dbProjectGroups,
                                                                String projectKey) {
        Map<Long, DbGroup> groupsById;
        try {
            groupsById = groupsDao.findGroupsByFilter(GroupsFilterSpec.builder()
                                    .name("*")
                                    .ids(dbProjectGroups.stream().map(DbProjectGroup::groupId).toList())
                            .build(), false, "", dbProjectGroups.size()).stream()
                    .collect(Collectors.toMap(DbGroup::getId, Function.identity()));
        } catch (Exception e) {
            log.debug("Could not fetch group names for project {}", projectKey, e);
            throw new AccessStorageException("Could not fetch group names", e);
        }
        Set<Long> roleIds = dbProjectGroups.stream().map(DbProjectGroup::roleId).collect(Collectors.toSet());
        Map<Long, RoleModel> roleIdToModel = rolesStorage.findByIds(roleIds);
        return dbProjectGroups.stream()
                .collect(Collectors.groupingBy(DbProjectGroup::groupId)).entrySet().stream()
                .map(entry -> {
                    List<String> roles = entry.getValue().stream().map(dbProjectGroup -> roleIdToModel.get(dbProjectGroup.roleId()))
                            .filter(Objects::nonNull)
                            .map(RoleModel::getName)
                            .toList();
                    return ProjectMembershipModel.builder()
                            .name(groupsById.get(entry.getKey()).getName())
                            .projectKey(projectKey)
                            .roles(roles)
                            .created(groupsById.get(entry.getKey()).getCreated())
                            .modified(groupsById.get(entry.getKey()).getModified())
                            .build();
                })
                .collect(Collectors.toList());
    }

    // Caller passes a non-empty list of one group's rows, so the result is always present; each
    // role name is looked up per row.
    private Optional<ProjectMembershipModel> dbProjectGroupToMembership(List<DbProjectGroup> dbGroups,
                                                                        String projectKey, String groupName) {
        List<String> roles = dbGroups.stream().map(dbGroup -> rolesStorage.findRoleName(dbGroup.roleId())).toList();
        return Optional.of(ProjectMembershipModel
                .builder()
                .projectKey(projectKey)
                .name(groupName)
                .roles(roles).build());
    }

    // Carries the rows to insert, the corrected models to return, and the group ids whose old rows
    // set deletes.
    private record GroupMembershipResult(List<DbProjectGroup> dbProjectGroups,
                                         List<ProjectMembershipModel> projectMembershipModels,
                                         Set<Long> groupIds) {
    }

    // Matches models to stored groups by lower-cased, trimmed name and to stored roles by
    // snake-case name, then builds one row per group and role. The returned models list the stored
    // role names and use the given timestamp as modified.
    private GroupMembershipResult getDbListAndRenameRolesIfNeeded(long projectId,
                                                                  List<ProjectMembershipModel> groups,
                                                                  long timestamp) {
        List<DbProjectGroup> dbProjectGroups = new ArrayList<>();
        List<ProjectMembershipModel> updatedGroups = new ArrayList<>();
        Map<String, Long> groupsNamesAndIds = fetchGroupIdsByLowercasedNames(groups
                .stream()
                .map(ProjectMembershipModel::getName)
                .collect(Collectors.toList()));
        // Keyed by lower-cased, trimmed name so it can be matched against the group lookup's keys;
        // two models whose names match after that normalization make toMap throw
        // IllegalStateException.
        Map<String, ProjectMembershipModel> groupnameToModel = groups.stream()
                .collect(Collectors.toMap(membership -> UsersUtil.lowerTrimUsername(membership.getName()), membership -> membership));
        Set<String> allRoleNames = groups.stream().flatMap(membership -> membership.getRoles().stream())
                .collect(Collectors.toSet());
        Map<String, DbRole> roleNameToDbRole = rolesStorage.findRolesByNames(allRoleNames, projectId);
        // Iterates the stored groups found for the request; each was checked to exist by
        // fetchGroupIdsByLowercasedNames.
        for (var entry : groupsNamesAndIds.entrySet()) {
            String groupName = entry.getKey();
            Long groupId = entry.getValue();
            ProjectMembershipModel group = groupnameToModel.get(UsersUtil.lowerTrimUsername(groupName));
            Set<String> correctedRoles = new HashSet<>();
            for (String role : group.getRoles()) {
                // The role map is read with the snake-case form, so "Project Admin" is looked up
                // as "project_admin".
                DbRole dbRole = roleNameToDbRole.get(toSnakeCase(role));
                // Collected in a set, so requested names that differ only in form collapse to one
                // stored name in the returned model.
                correctedRoles.add(dbRole.getName());
                DbProjectGroup dbProjectGroup = DbProjectGroup.builder()
                        .projectId(projectId)
                        .groupId(groupId)
                        .roleId(dbRole.getId())
                        .build();
                dbProjectGroups.add(dbProjectGroup);
            }
            // clearRoles empties the copied list before adding, so the old role spellings are not
            // kept.
            ProjectMembershipModel updatedGroup = group.toBuilder().clearRoles().roles(correctedRoles)
                    .modified(timestamp).build();
            updatedGroups.add(updatedGroup);
        }
        return new GroupMembershipResult(dbProjectGroups, updatedGroups, new HashSet<>(groupsNamesAndIds.values()));
    }

    // Splits on runs of non-word characters, joins with underscores and lower-cases: "Project
    // Admin" -> "project_admin", "Read-Only" -> "read_only".
    private String toSnakeCase(String name) {
        return Strings.join(Arrays.asList(name.split("\\W+")), '_').toLowerCase();
    }

    // A missing project throws ProjectNotFoundException; a SQL failure becomes NotFoundException
    // without the cause. Neither is declared, so callers' SQLException catches do not see them.
    private Long findProjectId(String projectKey) {
        try {
            return projectsDao.getProjectId(projectKey).orElseThrow(() ->
                    new ProjectNotFoundException("Could not find project `%s`".formatted(projectKey)));
        } catch (SQLException e) {
            throw new NotFoundException("Could not find project `%s`".formatted(projectKey));
        }
    }

    // Duplicate keys are removed by the set; keys with no project are simply absent from the map.
    private Map<Long, String> findProjectIds(List<String> projectKey) throws SQLException {
        return projectsDao.findAllByKeys(new HashSet<>(projectKey)).stream().collect(Collectors.toMap(DbProject::id, DbProject::projectKey));
    }

    // Same pattern as findProjectId: a missing group or a SQL failure both raise
    // NotFoundException.
    private long findGroupId(String groupName) {
        try {
            return groupsDao.findGroupIdByName(groupName).orElseThrow(() ->
                    new NotFoundException("Could not find group: `%s`".formatted(groupName)));
        } catch (SQLException e) {
            throw new NotFoundException("Could not find group: `%s`".formatted(groupName));
        }
    }

    // Checks each requested name by its lower-cased, trimmed form against the DAO result's keys
    // and throws NotFoundException for the first name not found, so the caller gets a complete map
    // or an exception.
    private Map<String, Long> fetchGroupIdsByLowercasedNames(List<String> groupNames) {
        try {
            Map<String, Long> result = groupsDao.findGroupIdsByLowercasedNames(groupNames);
            for (String groupName : groupNames) {
                if (!result.containsKey(UsersUtil.lowerTrimUsername(groupName))) {
                    throw new NotFoundException("Could not find group: `%s`".formatted(groupName));
                }
            }
            return result;
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to fetch group names", e);
        }
    }

    // Key under which this service's content is stored in a backup.
    @Override
    public String backupKey() {
        return "project_groups";
    }

    // Calls getAll once per project; projects without groups contribute nothing.
    @Override
    public List<ProjectMembershipModel> exportContent() {
        try {
            List<String> projectKeys = projectsDao.getAll().stream().map(DbProject::projectKey).toList();
            return projectKeys.stream().flatMap(projectKey -> getAll(projectKey).stream()).collect(Collectors.toList());
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to export project groups", e);
        }
    }

    // Deletes every existing row first, then filters the content and recreates it through set. The
    // logged count is the size of the content before filtering.
    @Override
    public void importContent(List<ProjectMembershipModel> content, boolean saas) {
        log.info("Deleting existing project groups");
        deleteAll();
        List<ProjectMembershipModel> normalizedMembers = keepOnlyDbGroups(content);
        log.info("Importing {} project groups", content.size());
        create(normalizedMembers);
    }

    // Drops memberships for groups not in the database, matched by exact name, and removes
    // duplicate models. It also removes case-insensitively repeated roles, keeping the first:
    // ["Admin", "admin", "Viewer"] -> ["Admin", "Viewer"]. Blank names are not included in the
    // group lookup.
    private List<ProjectMembershipModel> keepOnlyDbGroups(List<ProjectMembershipModel> content) {
        Set<String> names = content.stream().map(ProjectMembershipModel::getName).filter(StringUtils::isNoneBlank).collect(Collectors.toSet());
        Set<String> groupsInDb;
        try {
            groupsInDb = groupsDao.findGroupsByNames(names).stream().map(DbGroup::getName).collect(Collectors.toSet());
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find groups, : {}", e);
        }
        return content.stream()
                .distinct()
                .filter(membership -> groupsInDb.contains(membership.getName()))
                .map(projectMembershipModel -> {
                    Set<String> seen = new HashSet<>();
                    List<String> roles = projectMembershipModel.getRoles().stream().filter(role -> seen.add(role.toLowerCase())).toList();
                    return projectMembershipModel.toBuilder().clearRoles().roles(roles).build();
                }).toList();
    }

    // Calls set once per project key. A group or role that fails to resolve in one project throws
    // and stops the projects not yet processed, whose order is not defined.
    private void create(List<ProjectMembershipModel> content) {
        Map<String, List<ProjectMembershipModel>> groupedByProjectKey = content.stream()
                .collect(Collectors.groupingBy(ProjectMembershipModel::getProjectKey));
        groupedByProjectKey.forEach(this::set);
    }

    // The anonymous subclass keeps the full generic type List<ProjectMembershipModel>, so Jackson
    // can read backup content into it.
    @Override
    public TypeReference<List<ProjectMembershipModel>> type() {
        return new TypeReference<>() { };
    }

    // Returns each requested project's memberships keyed by project id. Projects with no rows, or
    // whose key is not found, are omitted. getMembershipModelList runs once per project, each call
    // with its own group and role queries.
    @Override
    public Map<Long, List<ProjectMembershipModel>> getAllByProjectIds(Collection<Long> projectIds) {
        if (projectIds == null || projectIds.isEmpty()) {
            return Map.of();
        }
        try {
            // Get all groups for these projects in one query
            List<DbProjectGroup> dbProjectGroups = dao.findAllByProjectIds(projectIds);
            if (dbProjectGroups.isEmpty()) {
                return Map.of();
            }
            // Get project keys for the IDs
            Map<Long, String> projectIdToKey = projectsDao.findAllById(projectIds).stream()
                    .collect(Collectors.toMap(DbProject::id, DbProject::projectKey));
            // Group by project
            Map<Long, List<DbProjectGroup>> groupedByProject = dbProjectGroups.stream()
                    .collect(Collectors.groupingBy(DbProjectGroup::projectId));
            // Build membership models for each project
            Map<Long, List<ProjectMembershipModel>> result = new HashMap<>();
            for (var entry : groupedByProject.entrySet()) {
                Long projectId = entry.getKey();
                String projectKey = projectIdToKey.get(projectId);
                if (projectKey != null) {
                    List<ProjectMembershipModel> memberships = getMembershipModelList(entry.getValue(), projectKey);
                    result.put(projectId, memberships);
                }
            }
            return result;
        } catch (SQLException e) {
            log.debug("Could not find groups for project IDs", e);
            throw new AccessStorageException("Could not get groups for project IDs", e);
        }
    }
}
