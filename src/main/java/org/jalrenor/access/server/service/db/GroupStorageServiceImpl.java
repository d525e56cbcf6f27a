/*
 * Keeps access-control groups in a database through several DAOs: group rows, custom-data entries,
 * user-to-group membership rows and permission actions. Most reads fetch group rows and pass them
 * to dbGroupToFullGroup, which loads the custom data for all of them in one call and maps each row
 * to a Group. Creates go through createGroupWithRelatedEntities, and deletes remove dependent rows
 * before the group row. Most public methods turn SQLException or SQLRuntimeException into
 * AccessStorageException. The class is also a backup source under the key "groups": it exports
 * every group, and it imports either by replacing all groups or by appending with conflict
 * handling.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.db.dao.AccessGroupsDao;
import org.jalrenor.access.server.db.dao.AccessPermissionsActionDao;
import org.jalrenor.access.server.db.dao.AccessUsersDao;
import org.jalrenor.access.server.db.dao.GroupCustomDataDao;
import org.jalrenor.access.server.db.dao.UsersGroupsDao;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbGroup;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.GroupNotFoundException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserGroupImpl;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.model.mapping.type.CustomDataMapper;
import org.jalrenor.access.server.model.mapping.type.GroupMapper;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.group.GroupsFilterSpec;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Group store service using database.
 *
 */
@Service
public class GroupStorageServiceImpl implements GroupStorageService, Backupable<List<Group>> {

    private static final Logger log = LoggerFactory.getLogger(GroupStorageServiceImpl.class);
    /**
     * Start of the message in the IllegalArgumentException thrown when an admin group would get
     * the "anonymous" user.
     */
    public static final String CANT_ADD_ANON_USER_TO_ADMIN_GROUP = "Can't add anonymous user to an admin group.";
    private final AccessGroupsDao groupsDao;
    private final AccessUsersDao usersDao;
    private final AccessPermissionsActionDao permissionsActionsDao;
    private final IdGeneratorService idGeneratorService;
    private final ApplicationEventPublisher eventPublisher;
    private final GroupMapper groupMapper;
    private final GroupCustomDataDao groupCustomDataDao;
    private final UsersGroupsDao usersGroupsDao;
    private final CustomDataMapper customDataMapper;
    /**
     * Used only to resolve group names to ids in findGrantedPermissionActionsByGroupNames.
     */
    private final GroupCachingRepo groupsCache;

    @Autowired
    public GroupStorageServiceImpl(AccessGroupsDao groupsDao, AccessUsersDao usersDao, AccessPermissionsActionDao permissionsActionsDao,
                                   IdGeneratorService idGeneratorService, ApplicationEventPublisher eventPublisher,
                                   GroupMapper groupMapper, GroupCustomDataDao groupCustomDataDao, UsersGroupsDao usersGroupsDao,
                                   CustomDataMapper customDataMapper, GroupCachingRepo groupsCache) {
        this.groupsDao = groupsDao;
        this.usersDao = usersDao;
        this.permissionsActionsDao = permissionsActionsDao;
        this.idGeneratorService = idGeneratorService;
        this.eventPublisher = eventPublisher;
        this.groupMapper = groupMapper;
        this.groupCustomDataDao = groupCustomDataDao;
        this.usersGroupsDao = usersGroupsDao;
        this.customDataMapper = customDataMapper;
        this.groupsCache = groupsCache;
    }

    /**
     * Gives ArgUtils.isObjectEquals six getters to compare: name, description, auto-join, realm,
     * realm attributes and custom data. Timestamps are not among them, so importAppendContent
     * treats a group that differs only in created or modified time as equal.
     */
    static private boolean equalOnMainFields(Group group1, Group group2) {
        return ArgUtils.isObjectEquals(group1, group2,
                List.of(Group::getName, Group::getDescription, Group::isAutoJoin, Group::getRealm,
                        Group::getRealmAttributes, Group::getCustomData));
    }

    @Override
    @Nonnull
    public Group createGroup(@Nonnull Group group) {
        // One clock reading serves as both created and modified, so a new group starts with equal
        // timestamps.
        long now = ClockUtils.epochMillis();
        return createGroup(group, now, now);
    }

    @Nonnull
    @Override
    public Group createGroup(@Nonnull Group group, long created, long modified) {
        try {
            // The caller gets back this rebuilt copy carrying the timestamps. The id generated
            // inside createGroupWithRelatedEntities is not put on it.
            group = GroupImpl.buildFrom(group).created(created).modified(modified).build();
            createGroupWithRelatedEntities(Collections.singletonList(group));
            return group;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not create group", e);
        }
    }

    @Override
    @Nonnull
    public Optional<Group> findGroupByName(@Nonnull String name) {
        try {
            Optional<DbGroup> dbGroup = groupsDao.findGroupByName(name);
            // The row is wrapped in a one-element list to reuse the batch conversion, which maps
            // each input row to exactly one output, so get(0) is the converted row.
            return dbGroup.map(value -> dbGroupToFullGroup(List.of(value)).get(0));
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find group '" + name + "'", e);
        }
    }

    @Override
    @Nonnull
    public List<Group> findGroupsByNameIgnoreCase(@Nonnull String name) {
        try {
            // The DAO returns every case-insensitive match, so the result can hold several groups
            // or none.
            List<DbGroup> dbGroup = groupsDao.findGroupsByNameIgnoreCase(name);
            return dbGroupToFullGroup(dbGroup);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find group '" + name + "'", e);
        }
    }

    @Nonnull
    @Override
    public List<Group> findAllGroups() throws AccessStorageException {
        try {
            return dbGroupToFullGroup(groupsDao.getAllGroups());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find all groups", e);
        }
    }

    @Override
    @Nonnull
    public Pair<Integer, List<Group>> findAllGroups(long offset, long limit) throws AccessStorageException {
        try {
            // The count covers all groups and does not depend on offset or limit. The count and
            // the page come from two separate queries.
            return ImmutablePair.of(groupsDao.getCountOfAllGroups(),dbGroupToFullGroup(groupsDao.getGroupsWithPagination(false, offset, limit)));
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find all groups", e);
        }
    }

    @Override
    public int allGroupsCount() {
        try {
            return groupsDao.getCountOfAllGroups();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find all groups", e);
        }
    }


    /**
     * Returns false when no group has this name. Otherwise the four delete counts are added up,
     * and any positive total counts as success. The event and the users' last-modified update
     * happen only in that case.
     */
    @Override
    public boolean deleteGroupByName(String name) {
        log.debug("deleteGroupByName, name ='{}'", name);
        try {
            OptionalLong groupIdByName = groupsDao.findGroupIdByName(name);
            if (groupIdByName.isEmpty()) {
                return false;
            }
            long id = groupIdByName.getAsLong();
            // Dependent rows (permission actions, custom data, memberships) are removed before the
            // group row itself. The members are read before their memberships go.
            int res = permissionsActionsDao.deleteAllPermissionActionsByGroupId(id);
            res += groupCustomDataDao.deleteEntries(id);
            List<DbUser> usersInGroup = usersDao.findUsersByGroup(id);
            res += usersGroupsDao.deleteAssociationsByGroupId(id);
            res += groupsDao.deleteGroupById(id);
            if (res > 0) {
                eventPublisher.publishEvent(new PostDeleteProcessEvent("groups", name));
                // Every former member gets its last-modified time set to the wall-clock time, so
                // those user records show that their group set changed.
                long modifiedTimeMillis = System.currentTimeMillis();
                if (!usersInGroup.isEmpty()) {
                    usersDao.updateUsersLastModified(usersInGroup.stream().map(DbUser::getUsername).toList(), modifiedTimeMillis);
                }
                return true;
            }
            return false;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete group '" + name + "'", e);
        }
    }

    /**
     * Checks that the group exists and that the stored members of an admin group don't include
     * "anonymous", then delegates. The name is looked up again in the delegate. A
     * GroupNotFoundException or IllegalArgumentException from the check reaches the caller
     * unwrapped.
     */
    @Nonnull
    @Override
    public Group updateGroup(@Nonnull Group group) throws AccessStorageException {
        try {
            // make sure the group exists and an admin group gets no anonymous member
            Optional<DbGroup> groupFound = groupsDao.findGroupByName(group.getName());
            if (groupFound.isEmpty()) {
                throw new GroupNotFoundException("Group not found: " + group.getName());
            }
            long id = groupFound.get().getId();

            // Member ids come from the membership rows and are turned into usernames with one
            // batch query. For example, member ids {5, 9}, where 9 is "Anonymous", make an
            // admin-group update fail because the match ignores case.
            Collection<DbUserGroup> usersInGroup = this.usersGroupsDao.getAssociationsByGroupId(id);
            List<Pair<Long, String>> userIdToNamePairs = usersDao.findUsersNamesByIds(usersInGroup.stream().map(DbUserGroup::getUserId).collect(Collectors.toSet()));
            Set<String> usernamesInGroup = userIdToNamePairs.stream().map(Pair::getRight).collect(Collectors.toSet());
            assertAnonymousUsernameNotAddedToAdminGroup(usernamesInGroup, group);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not update group", e);
        }
        // The update timestamp is read only after the membership check has passed.
        return updateGroup(group, ClockUtils.epochMillis());
    }

    @Nonnull
    @Override
    public Group updateGroup(@Nonnull Group group, long updated) throws AccessStorageException {
        try {
            OptionalLong groupId = groupsDao.findGroupIdByName(group.getName());
            if (groupId.isEmpty()) {
                throw new GroupNotFoundException("Group not found: " + group.getName());
            }
            group = GroupImpl.buildFrom(group)
                    .modified(updated)
                    .build();
            // Custom data is replaced only when the update touched a row. All existing entries for
            // the id are deleted, then the group's current custom data is written again. When res
            // is 0, the stored entries stay as they were.
            int res = groupsDao.updateGroup(groupToDbGroup(group, groupId.getAsLong()));
            if (res > 0) {
                groupCustomDataDao.deleteEntries(groupId.getAsLong());
                groupCustomDataDao.createEntries(
                        List.copyOf(customDataMapper.customDataMap(group.getCustomData(), groupId.getAsLong())));
            }
            return group;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not save group", e);
        }
    }

    /**
     * The admin check runs first, before anything is written. Users or a group that don't exist
     * are dropped with a warning in toDbUserGroups, but every passed username still has its
     * last-modified time updated.
     */
    @Override
    public void addUsersToGroup(Group group, Collection<User> users) {
        try {
            long modifiedTimeMillis = System.currentTimeMillis();
            assertAnonymousNotAddedToAdminGroup(users,group);
            groupsDao.setModified(group.getName(), System.currentTimeMillis());
            Collection<DbUserGroup> dbUserGroups = toDbUserGroups(users, group);
            // Deleting the user/group pairs before inserting them means adding a user who is
            // already a member leaves one membership row, not two.
            removeUserGroups(dbUserGroups);
            usersGroupsDao.createAssociations(dbUserGroups);
            usersDao.updateUsersLastModified(users.stream().map(User::getUsername).toList(), modifiedTimeMillis);

        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException(
                    "Could not add users: '" + StringUtils.join(users, ',') + "' to group: '" + group.getName() + "'", e);
        }
    }

    private void assertAnonymousNotAddedToAdminGroup(Collection<User> users, Group group) {
        assertAnonymousUsernameNotAddedToAdminGroup(users.stream().map(User::getUsername).collect(Collectors.toSet()), group);
    }

    /**
     * GroupUtils.isAdminGroup decides whether the check applies. For a non-admin group, any
     * username passes. The IllegalArgumentException is not one of the SQL exceptions the callers
     * catch, so it leaves those methods unwrapped.
     */
    private void assertAnonymousUsernameNotAddedToAdminGroup(Collection<String> usernames, Group group) {
        if (GroupUtils.isAdminGroup(group)) {
            if (usernames.stream().anyMatch(u -> u.equalsIgnoreCase("anonymous"))) {
                throw new IllegalArgumentException(String.format(CANT_ADD_ANON_USER_TO_ADMIN_GROUP+ "groups: [%s]", group));
            }
        }
    }

    @Override
    public void removeUsersFromGroup(Group group, Collection<User> users) {
        try {
            this.removeUserGroups(toDbUserGroups(users, group));
            usersDao.updateUsersLastModified(users.stream().map(User::getUsername).toList(), System.currentTimeMillis());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException(
                    "Could not remove users: '" + StringUtils.join(users, ',') + "' from group '" + group.getName() + "'", e);
        }
    }

    /**
     * Groups the pairs by group id, so the DAO is called once per group. For example, (u1,g7),
     * (u2,g7) and (u3,g8) give two calls: g7 with [u1,u2] and g8 with [u3]. Empty input makes no
     * calls and returns 0. The summed count is ignored by both callers.
     */
    private int removeUserGroups(Collection<DbUserGroup> dbUserGroups) throws SQLException {
        Map<Long, List<Long>> userIdsByGroupId = dbUserGroups.stream().collect(Collectors.groupingBy(DbUserGroup::getGroupId, Collectors.mapping(DbUserGroup::getUserId, Collectors.toList())));
        int res = 0;
        for (Map.Entry<Long, List<Long>> entry : userIdsByGroupId.entrySet()) {
            res += usersGroupsDao.deleteAssociationsForUsers(entry.getKey(), userIdsByGroupId.get(entry.getKey()));
        }
        return res;
    }

    @Override
    @Nonnull
    public List<Group> findGroupsByNames(@Nonnull Collection<String> names) {
        try {
            List<DbGroup> dbGroups = groupsDao.findGroupsByNames(names);
            return dbGroupToFullGroup(dbGroups);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find groups: " + StringUtils.join(names, ','), e);
        }
    }

    @Override
    public List<Group> findGroupsByNamePattern(String pattern, boolean descendingOrder, String cursor, long limit) {
        try {
            List<DbGroup> dbGroups = groupsDao.findGroupsByNamePattern(pattern, descendingOrder, cursor, limit);
            return dbGroupToFullGroup(dbGroups);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find groups by pattern: " + pattern, e);
        }
    }

    @Override
    public List<Group> findGroupsByFilter(GroupsFilterSpec filter, boolean descendingOrder, String cursor, long limit) {

        try {
            List<DbGroup> dbGroups = groupsDao.findGroupsByFilter(filter, descendingOrder, cursor, limit);
            return dbGroupToFullGroup(dbGroups);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find groups by filter: " + filter, e);
        }
    }

    @Override
    public Set<String> findGroupNamesByCustomData(Map<String, String> customData, boolean shouldMathcAll) {
        try {
            Map<Long, String> groupNamesByIds = groupsDao.findGroupNamesByIds(
                    groupCustomDataDao.findGroupIdsByCustomData(customData, shouldMathcAll));

            return new HashSet<>(groupNamesByIds.values());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException(
                    String.format("Could not find groups by custom data key: %s value: %s", customData, shouldMathcAll), e);
        }
    }

    @Override
    public List<Long> findGroupIdsByCustomData(Map<String, String> customData, boolean shouldMathcAll) {
        try {
            return groupCustomDataDao.findGroupIdsByCustomData(customData, shouldMathcAll);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException(
                    String.format("Could not find groups by custom data key: %s value: %s", customData, shouldMathcAll), e);
        }
    }

    @Transactional
    @Override
    public Set<String> findGrantedPermissionActionsByGroupNames(Collection<String> groups, Collection<String> propKeys, boolean propValue) {
        try {
            Map<String, Optional<Long>> groupIds = groupsCache.getGroupIdsByNames(groups);
            return groupCustomDataDao.findGrantedPermissionActionsByGroupIds(
                    groupIds.values().stream().filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet()),
                    propKeys, propValue);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException(String.format("Could not find groups: %s", groups), e);
        }
    }


    @Nonnull
    private Collection<DbUserGroup> toDbUserGroups(Collection<User> users, Group group) throws SQLException {
        OptionalLong groupId = groupsDao.findGroupIdByName(group.getName());

        if (groupId.isPresent()) {
            List<DbUserGroup> userGroups = new ArrayList<>(users.size());
            for (User user : users) {
                OptionalLong userId = usersDao.findUserIdByUsername(user.getUsername());
                if (userId.isPresent()) {
                    DbUserGroup userGroup = DbUserGroup.newUserGroup(userId.getAsLong(), groupId.getAsLong())
                            .realm(group.getRealm() == null ? null : group.getRealm().getName())
                            .build();
                    userGroups.add(userGroup);
                } else {
                    log.warn("The user: '{}' does not exist, ignored.", user.getUsername());
                }
            }

            return Collections.unmodifiableCollection(userGroups);
        } else {
            log.warn("Group '{}' does not exist, ignored.", group.getName());
            return Collections.emptyList();
        }
    }

    private DbGroup groupToDbGroup(Group group, long id) {
        return groupMapper.groupToDbGroup(group, id);
    }

    /**
     * Loads custom data for all the given ids in one query. A group with no entries gets an empty
     * list, and the output keeps the input order. SQLException is rethrown as SQLRuntimeException
     * so lambdas such as the one in importAppendContent can call this; every caller catches both
     * types.
     */
    private List<Group> dbGroupToFullGroup(List<DbGroup> groups) {
        try {
            Map<Long, List<DbCustomDataEntry>> customDataResults = groupCustomDataDao.getEntries(groups.stream().map(DbGroup::getId).toList());
            return groups.stream()
                    .map(group -> dbGroupToGroup(group, customDataResults.getOrDefault(group.getId(), Collections.emptyList())))
                    .toList();
        } catch (SQLException e) {
            throw new SQLRuntimeException(e);
        }
    }

    private Group dbGroupToGroup(DbGroup group, Collection<DbCustomDataEntry> customData) {
        return groupMapper.dbGroupToGroup(group, customData);
    }

    /**
     * Each call draws a new id from the "groups" sequence, one per group being created.
     */
    private long nextGroupId() {
        return idGeneratorService.nextId("groups");
    }

    //------- Backup Operations -------
    @Override
    public String backupKey() {
        return "groups";
    }

    /**
     * Names GroupImpl as the element type, so the backup reader gets a concrete class to build the
     * list into.
     */
    @Override
    public TypeReference<List<GroupImpl>> type() {
        return new TypeReference<>() {
        };
    }

    @Override
    public List<Group> exportContent() {
        try {
            return dbGroupToFullGroup(groupsDao.getAllGroups());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to export groups data", e);
        }
    }

    @Override
    public void importContent(List<Group> groups, boolean saas) {
        try {
            log.info("Deleting existing groups");
            deleteAllGroups();
            log.info("Importing {} groups", groups.size());
            createGroupWithRelatedEntities(groups);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import groups data", e);
        }
    }

    @Override
    public void deleteAllGroups() {
        try {
            groupCustomDataDao.deleteAllEntries();
            permissionsActionsDao.deleteAll();
            usersGroupsDao.deleteAllUsersGroupsAssociations();
            groupsDao.deleteAllGroups();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not clean groups in database", e);
        }
    }

    @Override
    public Map<String, String> findGroupNameByExternalIds(List<String> externalIds) {
        try {
            return groupsDao.findGroupNameByExternalIds(externalIds);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find groups by external ids: " + Strings.join(externalIds, ','), e);
        }
    }

    @Override
    public List<Group> findGroupsByRealm(Realm realm) {
        try {
            return groupsDao.findGroupsByRealm(realm.getName()).stream()
                    .map(dbGroup -> dbGroupToGroup(dbGroup, Collections.emptyList()))
                    .toList();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find groups by realm: " + realm, e);
        }
    }

    @Override
    public Map<Boolean, Set<Group>> upsertGroups(Collection<Group> newGroups, Collection<Group> groupsToUpdate) {
        long now = ClockUtils.epochMillis();
        Set<Group> createdGroups = newGroups.stream().distinct().map(group -> createGroup(group, now, now))
                .collect(Collectors.toSet());
        Set<Group> updatedGroups = groupsToUpdate.stream().distinct().map(group -> updateGroup(group, now))
                .collect(Collectors.toSet());
        return Map.of(false, createdGroups, true, updatedGroups);
    }

    @Override
    public void removeUserFromRealmGroups(String username, Realm realm, Realm groupRealm) {
        try {
            usersDao.findUserByUsername(username)
                    .filter(dbUser -> Objects.equals(realm.getName(), dbUser.getRealm()))
                    .map(dbUser -> deleteExternalUserGroups(dbUser.getId(), groupRealm))
                    .ifPresent(removed -> log.debug("removed {} `{}` groups for user `{}`", removed, groupRealm, username));
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not remove user groups associations", e);
        }
    }

    private int deleteExternalUserGroups(long userId, Realm groupRealm) {
        try {
            return usersGroupsDao.deleteAllUserGroupsRealmAssociations(userId, groupRealm.getName());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not remove user groups associations", e);
        }
    }

    @Override
    public Set<String> findAllAutoJoinGroupNames() {
        try {
            return groupsDao.findAllAutoJoinGroups().stream()
                    .map(DbGroup::getName)
                    .collect(Collectors.toSet());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException(
                    "Could not find auto join groups", e);
        }
    }

    @Override
    public Set<String> findAdminGroupNames() {
        // Builds a one-entry map from the built-in admin user property name to "true", with
        // matching set to any entry. Groups whose custom data carries that flag count as admin
        // groups.
        return findGroupNamesByCustomData(Map.of(UsersUtil.BuiltInUserProperty.artifactory_admin.name(), Boolean.TRUE.toString()), false);
    }

    @Override
    public Collection<UserGroup> findAllAutoJoinGroups() {
        try {
            return groupsDao.findAllAutoJoinGroups().stream()
                    .map(dbGroup -> new UserGroupImpl(dbGroup.getName(),
                            dbGroup.getRealm() == null ? Realm.INTERNAL : Realm.valueOf(dbGroup.getRealm())))
                    .collect(Collectors.toSet());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException(
                    "Could not find auto join groups", e);
        }
    }

    @Override
    public void importAppendContent(List<Group> groups, boolean saas) {
        try {
            log.info("Importing {} groups", groups.size());
            Map<String, Group> groupsToImportMap = groups.stream()
                    .collect(Collectors.toMap(Group::getName, Function.identity()));
            Map<String, DbGroup> dbGroupsMap = groupsDao.findGroupsByNames(groups.stream().map(Group::getName).toList()).stream()
                    .collect(Collectors.toMap(DbGroup::getName, Function.identity()));

            dbGroupsMap.forEach((groupName, dbGroup) -> {
                // A stored row whose name is not a key of the import map is skipped.
                Optional<Group> group = Optional.ofNullable(groupsToImportMap.get(groupName));
                if (group.isPresent()) {
                    Group existingGroup = dbGroupToFullGroup(List.of(dbGroup)).get(0);
                    if (!equalOnMainFields(group.get(), existingGroup)) {
                        log.info("Conflict during groups import. Overriding group: {}",
                                ToStringBuilder.reflectionToString(existingGroup));
                        // Deleting the stored group also removes its memberships, permission
                        // actions and custom data. The imported copy stays in the map and is
                        // created in the final step.
                        deleteGroupByName(groupName);
                    } else {
                        groupsToImportMap.remove(groupName);
                    }
                }
            });

            createGroupWithRelatedEntities(new ArrayList<>(groupsToImportMap.values()));
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import groups data", e);
        }
    }

    /**
     * Ids are assigned first so each group and its custom data share the same id. All group rows
     * go in as one batch, then the custom data entries of every group are inserted as one
     * flattened list after the rows they refer to. The return value is the sum of both DAO counts.
     */
    private int createGroupWithRelatedEntities(List<Group> groups) throws SQLException {
        List<Pair<Group, Long>> groupsWithIds = groups.stream().map(group -> Pair.of(group, nextGroupId())).toList();

        int res = groupsDao.createGroup(groupsWithIds.stream()
                .map(group -> groupToDbGroup(group.getLeft(), group.getRight())).toArray(DbGroup[]::new));
        res += groupCustomDataDao.createEntries(groupsWithIds.stream()
                .flatMap(group -> customDataMapper.customDataMap(group.getLeft().getCustomData(), group.getRight())
                        .stream())
                .toList());

        return res;
    }
}
