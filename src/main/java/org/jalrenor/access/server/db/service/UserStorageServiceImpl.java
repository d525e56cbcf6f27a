/*
 * Stores access users in the database and turns them back into full users with their custom data
 * and group memberships, for the rest of the server and for backup export and import. Writes
 * assign ids from the id generator and check that the password is already encoded. They then write
 * the user row before its custom data and group associations. Deletes go the other way, removing
 * dependent rows first. Reads fetch user rows, then batch-load custom data and groups by user id.
 * Admin checks combine direct and group-based ADMIN permissions on the service, keeping only users
 * that exist and are enabled.
 */
package org.jalrenor.access.server.db.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.db.dao.AccessGroupsDao;
import org.jalrenor.access.server.db.dao.AccessPermissionsActionsDao;
import org.jalrenor.access.server.db.dao.AccessUsersDao;
import org.jalrenor.access.server.db.dao.UserCustomDataDao;
import org.jalrenor.access.server.db.dao.UsersGroupsDao;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.db.entity.mapping.UserGroupsMapper;
import org.jalrenor.access.server.db.entity.mapping.event.PostUpdateProcessEvent;
import org.jalrenor.access.server.db.entity.mapping.event.PreFindAllQuery;
import org.jalrenor.access.server.db.entity.mapping.type.CustomDataMapper;
import org.jalrenor.access.server.db.entity.mapping.type.UserMapper;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.UserNotFoundException;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.service.backup.BackupOrder;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.permission.AccessPermissionAction;
import org.jalrenor.access.util.ClockUtils;
import org.jalrenor.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@BackupOrder(importAfter = GroupStorageServiceImpl.class)
public class UserStorageServiceImpl implements UserStorageService, Backupable<List<User>> {
    /**
     * Shared key used three ways: the id generator sequence, the backup key and the type of the
     * post-update event sent on delete.
     */
    public static final String USERS_INDEX_TYPE = "users";
    private static final Logger log = LoggerFactory.getLogger(UserStorageServiceImpl.class);
    private final AccessUsersDao usersDao;
    private final AccessGroupsDao groupsDao;
    private final UserCustomDataDao usersCustomDataDao;
    private final IdGeneratorService idGeneratorService;
    private final HashEncoderService hashEncoderService;
    private final UserMapper userMapper;
    private final UserGroupsMapper userGroupsMapper;
    private final CustomDataMapper customDataMapper;
    private final UsersGroupsDao usersGroupsDao;
    private final AccessPermissionsActionsDao permissionsActionsDao;
    private final PermissionStorageService permissionStorageService;
    private final ApplicationEventPublisher eventPublisher;

    @Autowired
    public UserStorageServiceImpl(AccessUsersDao usersDao, AccessGroupsDao groupsDao, UserCustomDataDao userCustomDataDao,
                           IdGeneratorService idGeneratorService, HashEncoderService hashEncoderService,
                           UserMapper userMapper, UserGroupsMapper userGroupsMapper, CustomDataMapper customDataMapper,
                           UsersGroupsDao usersGroupsDao, AccessPermissionsActionsDao permissionsActionsDao,
                           PermissionStorageService permissionStorageService, ApplicationEventPublisher eventPublisher) {
        this.usersDao = usersDao;
        this.groupsDao = groupsDao;
        this.usersCustomDataDao = userCustomDataDao;
        this.idGeneratorService = idGeneratorService;
        this.hashEncoderService = hashEncoderService;
        this.userMapper = userMapper;
        this.userGroupsMapper = userGroupsMapper;
        this.customDataMapper = customDataMapper;
        this.usersGroupsDao = usersGroupsDao;
        this.permissionsActionsDao = permissionsActionsDao;
        this.permissionStorageService = permissionStorageService;
        this.eventPublisher = eventPublisher;
    }

    @Nonnull
    @Override
    public User createUser(@Nonnull User user) {
        try {
            long now = ClockUtils.epochMillis();
            // Created and modified both get the same timestamp, overriding whatever the caller
            // set.
            user = UserImpl.buildFrom(user)
                    .created(now)
                    .modified(now)
                    .build();
            // Goes through the batch path with a one-element list, so the id is drawn from the
            // generator and the password format is checked there.
            createUserWithRelatedEntities(Collections.singletonList(user));
            return user;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not create user", e);
        }
    }

    @Nonnull
    @Override
    public User updateUser(@Nonnull User user) {
        try {
            // The stored id is looked up by username and reused, so an update never changes a
            // user's id.
            OptionalLong userId = usersDao.findUserIdByUsername(user.getUsername());
            if (!userId.isPresent()) {
                throw new UserNotFoundException("User does not exists: " + user.getUsername());
            }
            long now = ClockUtils.epochMillis();
            user = UserImpl.buildFrom(user)
                    // The user modified time should be changed also when updating his groups.
                    .modified(now)
                    .build();
            // Mapping validates the password format first and throws IllegalArgumentException for
            // an unencoded password, before any write.
            int res = usersDao.updateUser(userToDbUser(user, userId.getAsLong()));
            // When no row was updated, custom data and groups are left untouched, yet the returned
            // user still carries the new modified time.
            if (res > 0) {
                // Update custom data.
                usersCustomDataDao.deleteEntries(userId.getAsLong());
                // Delete-then-insert replaces the whole set, so a key missing from the input user
                // is removed from storage.
                usersCustomDataDao.createEntries(customDataMapper.customDataMap(user.getCustomData(), userId.getAsLong())
                        .toArray(new DbCustomDataEntry[0]));

                // Override all groups.
                usersGroupsDao.deleteAssociationsByUserId(userId.getAsLong());
                // Groups are replaced the same way: the stored memberships end up exactly equal to
                // user.getGroups().
                usersGroupsDao.createAssociations(userGroupsMapper.userGroupsMap(user.getGroups(), userId.getAsLong()));
            }

            return user;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not save user", e);
        }
    }

    @Override
    public boolean updateUserLastLogin(@Nonnull String username, long lastLoginTime, @Nonnull String lastLoginIp) {
        // A negative time is rejected before any database access.
        if (lastLoginTime < 0L) {
            throw new IllegalArgumentException("Cannot update login details for user '" + username + "': last login time must be non-negative.");
        }
        try {
            int res = usersDao.updateUserLastLogin(username, lastLoginTime, lastLoginIp);
            // False when no row matched, for example an unknown username.
            return res > 0;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not update login details for user '" + username + "'", e);
        }
    }

    @Nonnull
    @Override
    public Optional<User> findUserByUsername(@Nonnull String username) {
        try {
            Optional<DbUser> dbUser = usersDao.findUserByUsername(username);
            // Custom data and groups are loaded only when the user row exists, using per-user
            // queries rather than the batch path.
            return dbUser.map(this::dbUserToFullUser);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find user '" + username + "'", e);
        }
    }

    /**
     * Creates a list of User from db users list.
     * User consist of:
     * Db user details
     * Db user custom data
     * Db user groups.
     *
     * @param users - DB users
     * @return List<User> created from db users and their details
     */
    private List<User> dbUsersToFullUsers(List<DbUser> users) {
        try {
            // One id list drives two batched queries, so loading N users costs three queries in
            // total instead of 2N+1.
            List<Long> userIds = users.stream().map(DbUser::getId).collect(Collectors.toList());
            Map<Long, Collection<DbCustomDataEntry>> customDataResults = usersCustomDataDao.getEntries(userIds);
            Map<Long, Set<DbUserGroup>> groupsDataResults = usersGroupsDao.getAssociationsByUserIds(userIds);

            // Users with no stored custom data or groups get empty collections rather than null,
            // and the output keeps the order of the input rows.
            return users.stream()
                    .map(user -> dbUserToUser(user,
                            customDataResults.getOrDefault(user.getId(), Collections.emptyList()),
                            groupsDataResults.getOrDefault(user.getId(), ImmutableSet.of())))
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            // Wrapped unchecked so this can run inside stream lambdas; public callers catch
            // SQLRuntimeException and rethrow AccessStorageException.
            throw new SQLRuntimeException(e);
        }
    }

    private User dbUserToFullUser(DbUser user) {
        try {
            Collection<DbCustomDataEntry> userCustomData = usersCustomDataDao.getEntries(ImmutableList.of(user.getId())).getOrDefault(user.getId(), Collections.emptyList());
            // Copied into a HashSet so the mapper receives a Set regardless of the collection type
            // the DAO returns.
            Set<DbUserGroup> groups = new HashSet<>(usersGroupsDao.getAssociationsByUserId(user.getId()));
            return dbUserToUser(user, userCustomData, groups);
        } catch (SQLException e) {
            throw new SQLRuntimeException(e);
        }
    }

    @Nonnull
    @Override
    public List<User> findAllUsers() throws AccessStorageException {
        try {
            // Listeners receive the event synchronously before the users table is read.
            eventPublisher.publishEvent(new PreFindAllQuery());
            return dbUsersToFullUsers(usersDao.getAllUsers());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find all users", e);
        }
    }

    @Override
    public boolean isTheOnlyAdminUser(@Nonnull String username, @Nonnull ServiceId accessServerId) {
        try {
            Set<String> adminUsernames = findAdminsNames(accessServerId);
            // True only when exactly one active admin exists and it is this user: {alice} with
            // alice gives true, {alice, bob} gives false.
            return adminUsernames.size() == 1 && adminUsernames.contains(username);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not check if there are admin users", e);
        }
    }

    /**
     * Lets a call that throws checked exceptions run inside a stream filter: SQLException becomes
     * SQLRuntimeException, which callers catch; any other checked exception becomes
     * IllegalStateException.
     */
    private <T> T sqlToRuntimeException(Callable<T> func) {
        try {
            return func.call();
        } catch (SQLException e) {
            throw new SQLRuntimeException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Set<String> findAdminsNames(ServiceId accessServiceId) throws SQLException {
        // Both user and group principals are taken from the same set of ADMIN actions.
        Set<PermissionAction> adminActions = getAdminActions(accessServiceId);
        Set<String> adminNames = adminActions.stream()
                .filter(p -> p.getPrincipalType().equals(PermissionPrincipalType.USER))
                .map(PermissionAction::getPrincipal)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        Set<String> groupNames = adminActions.stream()
                .filter(p -> p.getPrincipalType().equals(PermissionPrincipalType.GROUP))
                .map(PermissionAction::getPrincipal)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Group admins are expanded to their members. With user admin a and group admin g
        // containing b and c, the set becomes {a, b, c}.
        adminNames.addAll(groupNames.stream()
                .flatMap(groupName -> this.findUsersByGroup(groupName).stream().map(User::getUsername))
                .collect(Collectors.toSet()));

        // Names without an existing, enabled user are dropped; in the example above, disabling c
        // leaves {a, b}.
        return adminNames.stream()
                .filter(v -> sqlToRuntimeException(() -> usersDao.isUserExistsAndEnabled(v)))
                .collect(Collectors.toSet());
    }

    private Set<PermissionAction> getAdminActions(ServiceId accessServiceId) throws SQLException {
        String adminAction = AccessPermissionAction.ADMIN.getPermissionActionName();
        // Only permissions on the "service" resource type of the given service are considered, and
        // only their actions named ADMIN are kept.
        return permissionStorageService.findAllPermissionsByServiceIdAndResourceType(accessServiceId, "service")
                .stream()
                .flatMap(perm -> perm.getActions().stream())
                .filter(action -> action.getAction().equals(adminAction))
                .collect(Collectors.toSet());
    }

    @Override
    public boolean adminUserExists(@Nonnull ServiceId accessServerId) {
        try {
            // Any active admin, direct or through a group, makes this true.
            return findAdminsNames(accessServerId).size() > 0;
        } catch (SQLRuntimeException | SQLException e) {
            throw new AccessStorageException("Could not check if admin user exists", e);
        }
    }

    @Override
    public boolean deleteUserByUsername(@Nonnull String username) {
        try {
            Optional<DbUser> user = usersDao.findUserByUsername(username);
            if (!user.isPresent()) {
                return false;
            }
            long id = user.get().getId();

            // Dependent rows go first: custom data, permission actions, then group associations,
            // with the user row last.
            int res = usersCustomDataDao.deleteAssociationsByUserId(id);
            res += permissionsActionsDao.deleteAllPermissionActionsByUserId(id);
            res += usersGroupsDao.deleteAssociationsByUserId(id);
            res += usersDao.deleteUserById(id);

            // The sum counts rows from all four tables, so any positive value means something was
            // deleted.
            if (res <= 0) {
                return false;
            }

            // The event is published only after a successful delete, carrying the users type and
            // the deleted username.
            eventPublisher.publishEvent(new PostUpdateProcessEvent(USERS_INDEX_TYPE, username));

            return true;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete user '" + username + "'", e);
        }
    }

    @Override
    public long deleteAllUsers() {
        try {
            // The result mixes row counts from four tables: two users, each with one group and
            // three custom data entries in total and no permission actions, give 2 + 0 + 3 + 2 =
            // 7.
            long res = usersGroupsDao.deleteAllUsersGroupsAssociations();
            // This calls deleteAll on the permission actions DAO, not a per-user delete.
            res += permissionsActionsDao.deleteAll();
            res += usersCustomDataDao.deleteAllEntries();
            res += usersDao.deleteAllUsers();

            return res;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not clean users in database", e);
        }
    }

    @Override
    public boolean setLoginAttempts(String username, long loginAttempts) {
        try {
            int res = usersDao.setUserLoginAttempts(username, loginAttempts);
            // False when no row was updated, for example an unknown username.
            return res > 0;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not set login attempts for user '" + username + "'", e);
        }
    }

    @Override
    public long increaseLoginAttempts(String username) {
        try {
            return usersDao.increaseAndGetUserLoginAttempts(username);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not increase and get login attempts for user '" + username + "'", e);
        }
    }

    @Override
    public boolean setUserStatus(String username, UserStatus status) {
        try {
            // The status is stored by its name together with the current time.
            int res = usersDao.setUserStatus(username, status.getName(), ClockUtils.epochMillis());
            return res > 0;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not set status for user '" + username + "'", e);
        }
    }

    @Override
    public List<User> findUsersByGroup(String groupName) {
        try {
            OptionalLong groupId = groupsDao.findGroupIdByName(groupName);
            if (groupId.isPresent()) {
                return dbUsersToFullUsers(usersDao.findUsersByGroup(groupId.getAsLong()));
            } else {
                // An unknown group name yields an empty list rather than an error.
                return Collections.emptyList();
            }
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find members of group '" + groupName + "'", e);
        }
    }

    private long nextUserId() {
        return idGeneratorService.nextId(USERS_INDEX_TYPE);
    }


    @Nonnull
    @Override
    public List<User> findUsersByUsernames(@Nonnull Collection<String> usernames) {
        try {
            List<DbUser> dbUsers = usersDao.findUsersByUsernames(usernames);
            return dbUsersToFullUsers(dbUsers);
        } catch (SQLException | SQLRuntimeException e) {
            // The error message lists every requested username, comma-separated.
            throw new AccessStorageException("Could not find users: " + StringUtils.join(usernames, ","), e);
        }
    }

    @Override
    public List<User> findUsers(@Nonnull UserFilter filter) {
        try {
            // Executing join user custom data filter query first, and filtering users with it in later filter functions.
            return dbUsersToFullUsers(usersDao.findUsers(filter, handleCustomDataQuery(filter)));
        } catch (IllegalStateException | SQLException e) {
            throw new AccessStorageException("Could not find user with custom data '" + filter.getCustomData() + "'", e);
        }
    }

    /**
     * Creates a SQL query, if required, and executes it.
     * If there no custom data in the filter, returns null
     *
     * @param filter - the entire filter
     * @return list of user IDs (from the query), or null if no custom data in the filter
     */
    private List<Long> handleCustomDataQuery(UserFilter filter) throws SQLException {
        // CollectionUtils.isEmpty is true for both a null and an empty map, so neither one
        // triggers the custom data query.
        if (!CollectionUtils.isEmpty(filter.getCustomData())) {
            return usersCustomDataDao.findUserIdsByCustomData(filter.getCustomData(), filter.isExactKeyMatch());
        }
        // Null here means no custom data restriction; an empty list from the query would mean that
        // no user matched.
        return null;
    }

    private DbUser userToDbUser(User user, long id) {
        // Every path that writes user rows comes through here, so an unencoded password never
        // reaches storage.
        requireValidPasswordFormat(user.getPassword(), user.getUsername());
        return userMapper.userToDbUser(user, id);
    }

    private User dbUserToUser(DbUser user, Collection<DbCustomDataEntry> customData, Set<DbUserGroup> groups) {
        return userMapper.dbUserToUser(user, customData, groups);
    }

    @Override
    public String backupKey() {
        return USERS_INDEX_TYPE;
    }

    @Override
    public TypeReference type() {
        // The backup is deserialized into the concrete UserImpl type, since the list is declared
        // in terms of the User type.
        return new TypeReference<List<UserImpl>>() {
        };
    }

    @Override
    public List<User> exportContent() {
        return findAllUsers();
    }

    @Override
    public void importContent(List<User> users) {
        try {
            // delete all before the import
            deleteAllUsers();
            createUserWithRelatedEntities(users);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import users data", e);
        }
    }

    @Override
    public void importAppendContent(List<User> users) {
        try {
            for (User user : users) {
                // Each user is handled on its own, so a failure part-way through leaves the users
                // before it already imported.
                Optional<DbUser> oldUser = usersDao.findUserByUsername(user.getUsername());
                if (oldUser.isPresent()) {
                    User existingUser = dbUserToFullUser(oldUser.get());
                    // Identical users are skipped, so re-importing the same backup changes
                    // nothing.
                    if (equalOnMainFields(user, existingUser)) {
                        continue;
                    }
                    log.info("Conflict during users import. Overriding user: " + existingUser.getUsername());
                    // Overriding goes through deleteUserByUsername, so the old user's permission
                    // actions are removed too and the user is recreated under a new id.
                    deleteUserByUsername(user.getUsername());
                }
                createUserWithRelatedEntities(Collections.singletonList(user));
            }
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import users data", e);
        }
    }

    private int createUserWithRelatedEntities(List<User> users) throws SQLException {
        // Ids are drawn for all users first; a later password-format failure in the mapping aborts
        // before any insert, but those ids are already consumed.
        List<Pair<User, Long>> usersWithIds = users.stream().map(user -> Pair.of(user, nextUserId())).collect(Collectors.toList());
        // Adding users and related entities in a "row wise" way.
        int res = usersDao.createUser(usersWithIds.stream()
                .map(user -> userToDbUser(user.getLeft(), user.getRight()))
                .toArray(DbUser[]::new));
        // Custom data of all users is flattened into one batch, each entry tagged with its owner's
        // new id.
        res += usersCustomDataDao.createEntries(
                usersWithIds.stream()
                        .flatMap(user -> customDataMapper.customDataMap(user.getLeft().getCustomData(), user.getRight()).stream())
                        .collect(Collectors.toList()));
        res += usersGroupsDao.createAssociations(
                usersWithIds.stream()
                        .flatMap(user -> userGroupsMapper.userGroupsMap(user.getLeft().getGroups(), user.getRight()).stream())
                        .collect(Collectors.toList()));
        // Returns the total rows written: two users, one with two custom data entries and one
        // group and the other with neither, give 2 + 2 + 1 = 5.
        return res;
    }

    private static boolean equalOnMainFields(User user1, User user2) {
        // Only these ten fields are compared; anything else, such as the created and modified
        // times set in createUser, is ignored when deciding whether an imported user conflicts.
        return  ArgUtils.areEqual(user1.getUsername(), user2.getUsername()) &&
                ArgUtils.areEqual(user1.getFirstName(), user2.getFirstName()) &&
                ArgUtils.areEqual(user1.getLastName(), user2.getLastName()) &&
                ArgUtils.areEqual(user1.getEmail(), user2.getEmail()) &&
                ArgUtils.areEqual(user1.getPassword(), user2.getPassword()) &&
                ArgUtils.areEqual(user1.getRealm(), user2.getRealm()) &&
                ArgUtils.areEqual(user1.getStatus(), user2.getStatus()) &&
                ArgUtils.areEqual(user1.getAllowedIps(), user2.getAllowedIps()) &&
                ArgUtils.areEqual(user1.getCustomData(), user2.getCustomData()) &&
                ArgUtils.areEqual(user1.getGroups(), user2.getGroups());
    }

    // Password format validation helpers

    private void requireValidPasswordFormat(String encodedPassword, String username) {
        // The encoded password must carry a type prefix that the encoder service supports, in the
        // form type$hash.
        if (!hashEncoderService.isEncodingTypeSupported(encodedPassword)) {
            throw new IllegalArgumentException("The password of " + username + " is either not in the format of 'type" + '$' + "hash' or the encoding type is not supported");
        }
    }
}
