/*
 * Stores groups and the rows that hang off them (custom data entries, user-group associations and
 * permission actions) through several DAOs, and converts between the model Group and the stored
 * DbGroup with GroupMapper and CustomDataMapper. Reads fetch the group rows first, then load all
 * of their custom data in one batch call in dbGroupToFullGroup before mapping each group. Both
 * single creation and backup import go through createGroupWithRelatedEntities, which takes ids
 * from the id generator and writes the group rows before their custom data. Deletions remove the
 * dependent rows before the group row. The class also serves as the Backupable for the "groups"
 * key, with export, replacing import and append import built on the same helpers.
 */
package org.jalrenor.access.server.db.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.dao.AccessGroupsDao;
import org.jalrenor.access.server.db.dao.AccessPermissionsActionsDao;
import org.jalrenor.access.server.db.dao.AccessUsersDao;
import org.jalrenor.access.server.db.dao.GroupCustomDataDao;
import org.jalrenor.access.server.db.dao.UsersGroupsDao;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbGroup;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.db.entity.mapping.event.PostUpdateProcessEvent;
import org.jalrenor.access.server.db.entity.mapping.type.CustomDataMapper;
import org.jalrenor.access.server.db.entity.mapping.type.GroupMapper;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.GroupNotFoundException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.util.ClockUtils;
import org.jalrenor.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class GroupStorageServiceImpl implements GroupStorageService, Backupable<List<Group>> {

    private static final Logger log = LoggerFactory.getLogger(GroupStorageServiceImpl.class);

    private final AccessGroupsDao groupsDao;
    private final AccessUsersDao usersDao;
    private final AccessPermissionsActionsDao permissionsActionsDao;
    private final IdGeneratorService idGeneratorService;
    private final ApplicationEventPublisher eventPublisher;
    private final GroupMapper groupMapper;
    private final GroupCustomDataDao groupCustomDataDao;
    private final UsersGroupsDao usersGroupsDao;
    private final CustomDataMapper customDataMapper;

    @Autowired
    public GroupStorageServiceImpl(AccessGroupsDao groupsDao, AccessUsersDao usersDao,
                                    AccessPermissionsActionsDao permissionsActionsDao,
                                    IdGeneratorService idGeneratorService, ApplicationEventPublisher eventPublisher,
                                    GroupMapper groupMapper, GroupCustomDataDao groupCustomDataDao,
                                   UsersGroupsDao usersGroupsDao, CustomDataMapper customDataMapper) {
        this.groupsDao = groupsDao;
        this.usersDao = usersDao;
        this.permissionsActionsDao = permissionsActionsDao;
        this.idGeneratorService = idGeneratorService;
        this.eventPublisher = eventPublisher;
        this.groupMapper = groupMapper;
        this.groupCustomDataDao = groupCustomDataDao;
        this.usersGroupsDao = usersGroupsDao;
        this.customDataMapper = customDataMapper;
    }

    @Nonnull
    @Override
    public Group createGroup(@Nonnull Group group) {
        try {
            // The created and modified stamps get the same instant, and the method returns the
            // rebuilt instance that carries them rather than the argument.
            long now = ClockUtils.epochMillis();
            group = GroupImpl.buildFrom(group).created(now).modified(now).build();

            // The id is assigned inside the helper from the id generator, so the returned group
            // does not carry it.
            createGroupWithRelatedEntities(Collections.singletonList(group));
            return group;

        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not create group", e);
        }
    }

    @Nonnull
    @Override
    public Optional<Group> findGroupByName(@Nonnull String name) {
        try {
            Optional<DbGroup> dbGroup = groupsDao.findGroupByName(name);
            // Wraps the single row in a list to reuse the batch custom data loader and takes
            // element 0; an absent row yields an empty Optional without a custom data query.
            return dbGroup.map(group -> dbGroupToFullGroup(ImmutableList.of(group)).get(0));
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
    public boolean deleteGroupByName(String name) {
        try {
            OptionalLong groupIdByName = groupsDao.findGroupIdByName(name);
            // An unknown name returns false before any table is touched, and no event is
            // published.
            if (!groupIdByName.isPresent()) {
                return false;
            }
            long id = groupIdByName.getAsLong();
            // delete entries associated with the group
            int res = permissionsActionsDao.deleteAllPermissionActionsByGroupId(id);
            res += groupCustomDataDao.deleteEntries(id);
            res += usersGroupsDao.deleteAssociationsByGroupId(id);
            // delete main entity
            res += groupsDao.deleteGroupById(id);

            // res sums the rows removed across all four tables, so any deletion counts as success;
            // for example, a group row with no dependents gives 0+0+0+1 = 1 and returns true.
            if (res <= 0) {
                return false;
            }
            // The event is published only after a successful deletion and carries the table key
            // "groups" and the group name.
            eventPublisher.publishEvent(new PostUpdateProcessEvent("groups", name));
            return true;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete group '" + name + "'", e);
        }
    }

    @Nonnull
    @Override
    public Group updateGroup(@Nonnull Group group) throws AccessStorageException {
        try {
            // The stored row is found by the incoming name, so that name must already exist;
            // otherwise GroupNotFoundException is thrown.
            OptionalLong groupId = groupsDao.findGroupIdByName(group.getName());
            if (!groupId.isPresent()) {
                throw new GroupNotFoundException("Group not found: " + group.getName());
            }
            long now = ClockUtils.epochMillis();
            // Only modified is restamped; created is taken from the incoming group as given.
            group = GroupImpl.buildFrom(group).modified(now).build();
            int res = groupsDao.updateGroup(groupToDbGroup(group, groupId.getAsLong()));
            // Custom data is replaced wholesale (delete all, then insert the mapped entries) only
            // when the row update touched a row; with 0 rows the old custom data stays and the
            // group is still returned.
            if (res > 0) {
                groupCustomDataDao.deleteEntries(groupId.getAsLong());
                groupCustomDataDao.createEntries(customDataMapper.customDataMap(group.getCustomData(), groupId.getAsLong()).toArray(new DbCustomDataEntry[]{}));
            }
            return group;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not save group", e);
        }
    }

    @Override
    public void addUsersToGroup(Group group, Collection<User> users) {
        try {
            // Users that don't exist are skipped with a warning, and a missing group gives an
            // empty collection, so both lead to no writes.
            Collection<DbUserGroup> dbUserGroups = toDbUserGroups(users, group);
            // Remove existing old ones first (ignore duplicates)
            removeUserGroups(dbUserGroups);
            usersGroupsDao.createAssociations(dbUserGroups);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not add users " + StringUtils.join(users, ',') + " to group '" +
                    group.getName() + "'", e);
        }
    }

    @Override
    public void removeUsersFromGroup(Group group, Collection<User> users) {
        try {
            Collection<DbUserGroup> dbUserGroups = toDbUserGroups(users, group);
            removeUserGroups(dbUserGroups);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not remove users " + StringUtils.join(users, ',') +
                    " from group '" + group.getName() + "'", e);
        }
    }

    /**
     * Returns the total number of associations deleted; the callers in this class ignore it.
     */
    private int removeUserGroups(Collection<DbUserGroup> dbUserGroups) throws SQLException {
        // Group the user ids by group id, deleting the associations once per group
        Map<Long, List<Long>> userIdsByGroupId = dbUserGroups.stream()
                .collect(Collectors.groupingBy(
                        DbUserGroup::getGroupId, Collectors.mapping(DbUserGroup::getUserId, Collectors.toList())));

        int res = 0;
        for (long groupId : userIdsByGroupId.keySet()) {
            res += usersGroupsDao.deleteAssociationsForUsers(groupId, userIdsByGroupId.get(groupId));
        }
        return res;
    }

    @Nonnull
    @Override
    public List<Group> findGroupsByNames(@Nonnull Collection<String> names) {
        try {
            // Names with no stored group are simply absent from the result, so it may be shorter
            // than the input.
            List<DbGroup> dbGroups = groupsDao.findGroupsByNames(names);
            return dbGroupToFullGroup(dbGroups);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find groups: " + StringUtils.join(names, ','), e);
        }
    }

    // Private methods

    @Nonnull
    private Collection<DbUserGroup> toDbUserGroups(Collection<User> users, Group group) throws SQLException {
        // First retrieve the group id
        OptionalLong groupId = groupsDao.findGroupIdByName(group.getName());
        // The group id is resolved once, while each user needs its own lookup by username, which
        // means one query per user.
        if (groupId.isPresent()) {
            List<DbUserGroup> userGroups = new ArrayList<>(users.size());
            for (User user : users) {
                OptionalLong userId = usersDao.findUserIdByUsername(user.getUsername());
                if (userId.isPresent()) {
                    // The realm name is copied onto the association, or null when the group has no
                    // realm.
                    DbUserGroup userGroup = DbUserGroup.newUserGroup(userId.getAsLong(), groupId.getAsLong())
                            .realm(group.getRealm() == null ? null : group.getRealm().getName()).build();
                    userGroups.add(userGroup);
                } else {
                    log.warn("User '{}' does not exist, ignored.", user.getUsername());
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

    private List<Group> dbGroupToFullGroup(List<DbGroup> groups) {
        try {
            // A single getEntries call fetches custom data for all the given ids; groups without
            // entries get an empty list through getOrDefault.
            Map<Long, Collection<DbCustomDataEntry>> customDataResults = groupCustomDataDao.getEntries(groups.stream().map(DbGroup::getId).collect(Collectors.toList()));
            return groups.stream().map(group ->
                    dbGroupToGroup(group, customDataResults.getOrDefault(group.getId(), Collections.emptyList()))
            ).collect(Collectors.toList());
        } catch (SQLException e) {
            // Wrapped as unchecked so this can run inside lambdas such as the Optional.map in
            // findGroupByName; the public callers catch SQLRuntimeException and rethrow it as
            // AccessStorageException.
            throw new SQLRuntimeException(e);
        }
    }

    private Group dbGroupToGroup(DbGroup group, Collection<DbCustomDataEntry> customData) {
        return groupMapper.dbGroupToGroup(group, customData);
    }

    private long nextGroupId() {
        // Ids come from the generator's "groups" sequence, so any ids in an imported group are not
        // reused.
        return idGeneratorService.nextId("groups");
    }

    // Backupable
    @Override
    public String backupKey() {
        // The key under which this content is stored in and read from a backup.
        return "groups";
    }

    @Override
    public TypeReference type() {
        // Backup content is deserialized as a list of GroupImpl elements.
        return new TypeReference<List<GroupImpl>>() {
        };
    }

    @Override
    public List<Group> exportContent() {
        try {
            // Same read path as findAllGroups, so exported groups include their custom data but
            // not user associations or permission actions.
            return dbGroupToFullGroup(groupsDao.getAllGroups());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to export groups data", e);
        }
    }

    @Override
    public void importContent(List<Group> groups) {
        try {
            // Import replaces everything: deleteAllGroups also clears associations and permission
            // actions, and only groups and their custom data are recreated, with new ids.
            deleteAllGroups();
            createGroupWithRelatedEntities(groups);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import groups data", e);
        }
    }

    @Override
    public void deleteAllGroups() {
        try {
            // Custom data, permission actions and associations are cleared before the group rows.
            // Only SQLException is caught here, so an SQLRuntimeException from a DAO propagates
            // unwrapped.
            groupCustomDataDao.deleteAllEntries();
            permissionsActionsDao.deleteAll();
            usersGroupsDao.deleteAllUsersGroupsAssociations();
            groupsDao.deleteAllGroups();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not clean groups in database", e);
        }
    }

    @Override
    public void importAppendContent(List<Group> groups) {
        try {
            // Each incoming group is handled on its own: one equal to the stored group on its main
            // fields is skipped, a differing one replaces the stored group, and a new name is
            // created.
            for (Group group : groups) {
                Optional<DbGroup> oldGroup = groupsDao.findGroupByName(group.getName());
                if (oldGroup.isPresent()) {
                    Group existingGroup = dbGroupToFullGroup(ImmutableList.of(oldGroup.get())).get(0);
                    if(equalOnMainFields(group, existingGroup)) {
                        continue;
                    }
                    log.info("Conflict during groups import. Overriding group: " + ToStringBuilder.reflectionToString(existingGroup));
                    // Replacing goes through deleteGroupByName, so the old group's associations
                    // and permission actions are dropped and a PostUpdateProcessEvent is published
                    // before the new copy is created.
                    deleteGroupByName(group.getName());
                }
                createGroupWithRelatedEntities(Collections.singletonList(group));
            }
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import groups data", e);
        }
    }

    private int createGroupWithRelatedEntities(List<Group> groups) throws SQLException {
        // One id per group is drawn in list order before any insert, so each group row and its
        // custom data entries share the same id.
        List<Pair<Group, Long>> groupsWithIds = groups.stream().map(group ->
                Pair.of(group, nextGroupId())
        ).collect(Collectors.toList());

        // All group rows go in one createGroup call, and the custom data of every group is
        // flattened into one list for a single createEntries call; res sums both counts, which the
        // callers here ignore.
        int res = groupsDao.createGroup(groupsWithIds.stream().map(group ->
                groupToDbGroup(group.getLeft(), group.getRight())
        ).toArray(DbGroup[]::new));

        res += groupCustomDataDao.createEntries(groupsWithIds.stream().flatMap(group ->
                customDataMapper.customDataMap(group.getLeft().getCustomData(), group.getRight()).stream()
        ).collect(Collectors.toList()));

        return res;
    }

    /**
     * Six fields are compared; the created and modified timestamps are not, so groups differing
     * only in those count as equal and are skipped on append import.
     */
    private static boolean equalOnMainFields(Group group1, Group group2) {
        return ArgUtils.areEqual(group1.getName(), group2.getName()) &&
                ArgUtils.areEqual(group1.getDescription(), group2.getDescription()) &&
                ArgUtils.areEqual(group1.isAutoJoin(), group2.isAutoJoin()) &&
                ArgUtils.areEqual(group1.getRealm(), group2.getRealm()) &&
                ArgUtils.areEqual(group1.getRealmAttributes(), group2.getRealmAttributes()) &&
                ArgUtils.areEqual(group1.getCustomData(), group2.getCustomData());
    }
}
