/*
 * Keeps user accounts in the database, together with their custom-data entries and group links,
 * and turns stored rows back into full User objects. Writes resolve the username to a numeric id
 * first. They then change the user row, the custom-data rows and the group rows through separate
 * DAOs. Reads batch-load custom data and group links for all requested ids and merge them in the
 * user mapper. Raw SQLException is wrapped in AccessStorageException, or in SQLRuntimeException
 * inside helpers called from lambdas. The same class also backs up and restores the whole user
 * set, and it only imports once group storage has been imported.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Sets;

import io.vavr.control.Try;

import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserSort;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.db.dao.AccessGroupsDao;
import org.jalrenor.access.server.db.dao.AccessPermissionsActionDao;
import org.jalrenor.access.server.db.dao.AccessUsersDao;
import org.jalrenor.access.server.db.dao.UserCustomDataDao;
import org.jalrenor.access.server.db.dao.UsersGroupsDao;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.OptimisticLockException;
import org.jalrenor.access.server.exception.UserNotFoundException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.SlimUser;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserGroupImpl;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.mapping.UserGroupsMapper;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.model.mapping.event.PreFindAllQuery;
import org.jalrenor.access.server.model.mapping.type.CustomDataMapper;
import org.jalrenor.access.server.model.mapping.type.UserMapper;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.service.backup.BackupOrder;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.server.service.user.FindAllUsersFilter;
import org.jalrenor.access.server.service.user.FindUsersFilter;
import org.jalrenor.access.server.service.user.UsersSortType;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.CollectionsUtils;
import org.jalrenor.common.validator.NameValidator;
import org.jalrenor.security.crypto.EncodedKeyPair;
import org.jalrenor.security.crypto.JFrogBase58;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.Predicates.instanceOf;

@Service
@BackupOrder(importAfter = GroupStorageServiceImpl.class)
public class UserStorageServiceImpl implements UserStorageService, Backupable<List<User>> {
    /**
     * Custom-data key whose presence marks a user for basic-auth login; setWhiteListUsers clears
     * it for everyone and then re-adds it per listed user.
     */
    private static final String BASIC_AUTH_WHITE_LISTED = "basicAuthWhiteListed";

    /**
     * Serves as the backup key and as the type sent in the post-delete event.
     */
    public static final String USERS_INDEX_TYPE = "users";
    private static final Logger log = LoggerFactory.getLogger(UserStorageServiceImpl.class);
    /**
     * Stored password value that migrateMd5NullPassword turns into null, compared
     * case-insensitively, before a user is written.
     */
    public static final String ENCRYPTED_MD5_NULL_PASSWORD = "md5$1$$";
    /**
     * Suffix of the companion key that holds a short hash of a searchable custom-data value.
     */
    private static final String SHASH = "_shash";
    private final AccessUsersDao usersDao;
    private final AccessGroupsDao groupsDao;
    private final UserCustomDataDao usersCustomDataDao;
    private final IdGeneratorService idGeneratorService;
    private final HashEncoderService hashEncoderService;
    private final UserGroupsMapper userGroupsMapper;
    private final UsersGroupsDao usersGroupsDao;
    private final AccessPermissionsActionDao permissionsActionDao;
    private final AccessInternalConfigurationService accessConfig;
    private final ApplicationEventPublisher eventPublisher;
    private final TokenStorageService tokenStorageService;
    private final ProjectUsersStorageService projectUsersStorageService;
    /**
     * Set through the setter below rather than the constructor, so it is not final; every mapping
     * call needs it injected first.
     */
    private UserMapper userMapper;
    private CustomDataMapper customDataMapper;

    @Autowired
    public UserStorageServiceImpl(AccessUsersDao usersDao, AccessGroupsDao groupsDao,
            UserCustomDataDao userCustomDataDao,
            IdGeneratorService idGeneratorService,
            HashEncoderService hashEncoderService, UserGroupsMapper userGroupsMapper,
            UsersGroupsDao usersGroupsDao, AccessPermissionsActionDao permissionsActionDao,
            AccessInternalConfigurationService accessConfig, TokenStorageService tokenStorageService,
            ApplicationEventPublisher eventPublisher, ProjectUsersStorageService projectUsersStorageService) {
        this.usersDao = usersDao;
        this.groupsDao = groupsDao;
        this.usersCustomDataDao = userCustomDataDao;
        this.idGeneratorService = idGeneratorService;
        this.hashEncoderService = hashEncoderService;
        this.userGroupsMapper = userGroupsMapper;
        this.usersGroupsDao = usersGroupsDao;
        this.permissionsActionDao = permissionsActionDao;
        this.accessConfig = accessConfig;
        this.tokenStorageService = tokenStorageService;
        this.eventPublisher = eventPublisher;
        this.projectUsersStorageService = projectUsersStorageService;
    }

    /**
     * ignoring password last modified.
     *
     * @param user1 - may be null
     * @param user2 - may be null
     * @return true if all the relevant fields of the users are equal,
     * not to take into consideration user modified fields for example.
     * In case one of the users is null but the other is not will also return false.
     * In case both users are null will return true.
     */
    private static boolean equalOnMainFields(User user1, User user2) {
        // Compares only these getters, so created, modified, last login, login attempts and
        // password-last-modified differences count as equal; importAppendContent uses this to skip
        // unchanged users.
        return ArgUtils.isObjectEquals(user1, user2, List.of(User::getUsername, User::getFirstName,
                User::getLastName, User::getEmail, User::getPassword, User::getRealm, User::getStatus,
                User::getAllowedIps,
                User::getCustomData, User::getGroups));
    }

    @Override
    @Nonnull
    public User createUser(@Nonnull User user) {
        // Uses one timestamp for both created and modified, so a new user starts with equal
        // values.
        long now = ClockUtils.epochMillis();
        return createUser(user, now, now);
    }

    @Nonnull
    @Override
    public User createUser(@Nonnull User user, long created, long modified) {
        // A SQLException from any of the three batch inserts becomes AccessStorageException; an
        // unsupported password format surfaces as IllegalArgumentException from userToDbUser.
        try {
            UserImpl.Builder builder =
                    UserImpl.buildFrom(user)
                            .created(created)
                            .modified(modified)
                            // only updates this time when we create the user
                            .statusLastModified(modified);
            // don't update password last modified if we use disabled passwords
            boolean disablePassword = Optional.ofNullable(user.getCustomData()
                            .get(UsersUtil.BuiltInUserProperty.disabled_password.name()))
                    .map(CustomDatum::getValue).filter(
                            given -> "true".equalsIgnoreCase(given)).isPresent();
            if (!disablePassword) {
                builder.passwordLastModified(modified);
            }
            // The returned user is the rebuilt one with timestamps, not the caller's instance, and
            // it carries no database id.
            user = builder.build();

            createUserWithRelatedEntities(Collections.singletonList(user));
            return user;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not create user", e);
        }
    }

    @Override
    @Nonnull
    public User updateUser(@Nonnull User user) {
        long now = ClockUtils.epochMillis();
        // Passes null as the optimistic-lock value, so this overload supplies no expected modified
        // time.
        return updateUser(user, now, null);
    }

    @Nonnull
    @Override
    public User updateUser(@Nonnull User user, long lastModified, Long dbModifiedForOptimisticLock) {
        try {
            String username = user.getUsername();

            // Fails with UserNotFoundException before any write if the username has no row.
            long userId = usersDao.findUserIdByUsername(username).orElseThrow(
                    () -> new UserNotFoundException("user: '" + username + "' does not exists"));

            user = UserImpl.buildFrom(user).modified(lastModified).build();


            // A result of zero rows is read as a lost optimistic-lock race and aborts before any
            // group or custom-data change is made.
            int updated = usersDao.updateUser(userToDbUser(user, userId), dbModifiedForOptimisticLock);
            if (updated == 0) {
                throw new OptimisticLockException("Could not update user as modified has changed.");
            }

            // handle the groups
            Collection<DbUserGroup> incomingGroupsAssociations = userGroupsMapper.userGroupsMap(user.getGroups(), userId);
            // Incoming and current links are diffed so that only the changed group links are
            // touched; unchanged links keep their rows.
            Collection<DbUserGroup> currentGroupsAssociations = usersGroupsDao.getAssociationsByUserId(userId);

            // find the diff
            Triple<List<DbUserGroup>, List<DbUserGroup>, List<DbUserGroup>> toAddAndToDeleteAssociations =
                    CollectionsUtils.findDiffs(incomingGroupsAssociations, currentGroupsAssociations);

            // map diff structure to appropriate lists to handle with extra data
            List<Long> groupsIdsToDelete =
                    toAddAndToDeleteAssociations.getRight().stream().map(DbUserGroup::getGroupId).toList();

            // handle the custom data
            Set<DbCustomDataEntry> incomingCustomData =
                    customDataMapper.customDataMap(user.getCustomData(), userId);
            // Looks up the current entries for this single id from a map keyed by user id.
            Collection<DbCustomDataEntry> currentCustomData = usersCustomDataDao.getEntries(
                    Collections.singletonList(userId)).get(userId);

            Triple<List<DbCustomDataEntry>, List<DbCustomDataEntry>, List<DbCustomDataEntry>>
                    toAddAndToDeleteCustomData = CollectionsUtils.findDiffs(incomingCustomData, currentCustomData);

            List<String> propKeysToDelete = toAddAndToDeleteCustomData.getRight()
                    .stream().map(DbCustomDataEntry::getPropKey).toList();

            // All deletes run before the custom-data update and the inserts, so a key or group
            // that left the user is gone before new rows are written.
            usersGroupsDao.deleteAssociationsForGroups(userId, groupsIdsToDelete);

            usersCustomDataDao.deleteAssociationsForPropKeys(userId, propKeysToDelete);

            // Middle entries are rewritten even when their value is unchanged, since findDiffs
            // only separates them by presence.
            usersCustomDataDao.updateEntries(toAddAndToDeleteCustomData.getMiddle());
            usersCustomDataDao.createEntries(toAddAndToDeleteCustomData.getLeft());

            // handle SQL updates
            usersGroupsDao.createAssociations(toAddAndToDeleteAssociations.getLeft());

            // Tokens are dropped only when the configuration ties token deletion to users and the
            // saved status is DISABLED; other status changes keep tokens.
            if (accessConfig.getConfiguration().getToken().getDeleteWithUser() &&
                    UserStatus.DISABLED.equals(user.getStatus())) {
                tokenStorageService.deleteTokensByUsername(username);
            }

            return user;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not save user", e);
        }
    }

    @Nonnull
    @Override
    public User createUserForFederation(@Nonnull User user, long created, long modified,
            List<ProjectMembershipModel> projectMemberships, boolean failureResiliency) {
        // The user is created first, so memberships are applied only after the insert has
        // succeeded.
        User createdUser = createUser(user, created, modified);
        setProjectMemberships(projectMemberships, failureResiliency);
        return createdUser;
    }

    @Nonnull
    @Override
    public User updateUserForFederation(User user, long lastModified, Long dbModifiedForOptimisticLock,
            List<ProjectMembershipModel> projectMemberships, boolean failureResiliency) {
        // A failed update, including an optimistic-lock miss, throws before any membership is
        // touched.
        User updatedUser = updateUser(user, lastModified, dbModifiedForOptimisticLock);
        setProjectMemberships(projectMemberships, failureResiliency);
        return updatedUser;
    }

    /**
     * Sets the user's roles in each project of the memberships. When failures are tolerated, a
     * project that cannot be updated (e.g. it does not exist here) is logged and skipped.
     */
    private void setProjectMemberships(List<ProjectMembershipModel> projectMemberships, boolean failureResiliency) {
        // Null means no membership change; an empty list also does nothing because no project keys
        // result.
        if (projectMemberships == null) {
            return;
        }
        // Memberships are grouped by project key so each project gets one set call with all of its
        // entries; for example three entries across two projects give two calls.
        projectMemberships.stream()
                .collect(Collectors.groupingBy(ProjectMembershipModel::getProjectKey))
                .forEach((projectKey, memberships) -> {
                    try {
                        projectUsersStorageService.set(projectKey, memberships);
                    } catch (RuntimeException e) {
                        // Without resiliency the first failing project stops the loop and any
                        // later projects are not updated; earlier projects keep their changes.
                        if (!failureResiliency) {
                            throw e;
                        }
                        log.warn("Could not set the project memberships of project '{}': {}", projectKey, e.getMessage());
                    }
                });
    }

    @Override
    public void fullEncrypt() {
        // fullEncrypt and fullDecrypt run the same re-save; the resulting form of each entry is
        // whatever the mapper produces on reading and writing.
        findAllUsersAndResaveCustomData();
    }

    @Override
    public void fullDecrypt() {
        findAllUsersAndResaveCustomData();
    }

    /**
     * finds all users and resave their custom data after being decrypted/encrypted.
     */
    private void findAllUsersAndResaveCustomData() {
        try {
            // Loads every user and their custom data in one batch before any rewrite starts.
            List<DbUser> allUsers = usersDao.getAllUsers();
            List<User> users = dbUsersToFullUsers(allUsers, false);

            // Collectors.toMap throws IllegalStateException on duplicate usernames; usernames are
            // expected to be unique per row.
            Map<String, Long> usernameToId = allUsers.stream().collect(Collectors.toMap(DbUser::getUsername, DbUser::getId));
            for (User user : users) {
                Long userId = usernameToId.get(user.getUsername());

                // Each user's entries are deleted and then recreated from the mapped domain data,
                // one user at a time and not as a single batch.
                usersCustomDataDao.deleteEntries(userId);
                usersCustomDataDao.createEntries(customDataMapper.customDataMap(user.getCustomData(), userId).toArray(new DbCustomDataEntry[0]));
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Could not re-save all users custom data", e);
        }
    }

    @Override
    public boolean updateUserLastLogin(@Nonnull String username, long lastLoginTime, @Nonnull String lastLoginIp) {
        // Zero is accepted; only negative times are rejected, and that happens before the database
        // is touched.
        if (lastLoginTime < 0) {
            throw new IllegalArgumentException(String.format("Cannot update login details for user: '%s', last login time must be non-negative.", username));
        }
        try {
            int res = usersDao.updateUserLastLogin(username, lastLoginTime, lastLoginIp);
            // True means at least one row matched the username; false means no such user.
            return res > 0;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not update login details for user: '" + username + "'", e);
        }
    }

    @Override
    public long getLastLoginTime() {
        try {
            // SQLRuntimeException is caught as well, since the DAO may throw it unchecked.
            return usersDao.getLastLoginTime();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not get last login time", e);
        }
    }

    @Override
    public boolean updateUserLastModified(@Nonnull String username) {
        // Stamps the current clock time; the private overload lets changePassword pass its own
        // time.
        return updateUserLastModified(username, ClockUtils.epochMillis());
    }

    private boolean updateUserLastModified(@Nonnull String username, long lastModifiedMillis) {
        try {
            int res = usersDao.updateUserLastModified(username, lastModifiedMillis);
            return res > 0;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not update login details for user: '" + username + "'", e);
        }
    }

    @Override
    @Nonnull
    public Optional<User> findUserByUsername(@Nonnull String username) {
        // Defaults forceEncrypted to false and passes it on to the mapper.
        return findUserByUsername(username, false);
    }

    @Nonnull
    @Override
    public Optional<User> findUserByUsername(@Nonnull String username, boolean forceEncrypted) {
        try {
            Optional<DbUser> dbUser = usersDao.findUserByUsername(username);

            // Custom data and groups are loaded only when the user row exists; their loading
            // errors arrive as SQLRuntimeException and are caught below.
            return dbUser.map(user -> dbUserToFullUser(user, forceEncrypted));
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find user: '" + username + "'", e);
        }
    }

    /**
     * Runs two batch queries for the whole list, one for custom data and one for group links,
     * instead of two per user; a user with neither gets empty collections. The result keeps the
     * input order.
     */
    private List<User> dbUsersToFullUsers(List<DbUser> users, boolean forceEncrypted) {
        try {
            List<Long> userIds = users.stream().map(DbUser::getId).toList();
            log.debug("Fetching data for user ids {}", userIds);
            Map<Long, List<DbCustomDataEntry>> customDataResults = usersCustomDataDao.getEntries(userIds);
            log.debug("Fetched custom data");
            Map<Long, Set<DbUserGroup>> groupsDataResults = usersGroupsDao.getAssociationsByUserIds(userIds);
            log.debug("Fetched user to group association");

            return users.stream()
                    .map(user -> dbUserToUser(user,
                            customDataResults.getOrDefault(user.getId(), Collections.emptyList()),
                            groupsDataResults.getOrDefault(user.getId(), Set.of()), forceEncrypted))
                    .toList();
        } catch (SQLException e) {
            // Wrapped unchecked so the helper can be called from lambdas; public callers catch
            // SQLRuntimeException and convert it.
            throw new SQLRuntimeException(e);
        }
    }

    /**
     * Single-user variant of the batch loader; the custom-data collection is whatever the map
     * holds for this id, and the group links are copied into a HashSet.
     */
    private User dbUserToFullUser(DbUser user, boolean forceEncrypted) {
        try {
            Collection<DbCustomDataEntry> userCustomData = usersCustomDataDao
                    .getEntries(List.of(user.getId())).get(user.getId());
            Set<DbUserGroup> groups = new HashSet<>(usersGroupsDao.getAssociationsByUserId(user.getId()));
            return dbUserToUser(user, userCustomData, groups, forceEncrypted);
        } catch (SQLException e) {
            throw new SQLRuntimeException(e);
        }
    }

    @Nonnull
    @Override
    public List<User> findAllUsers() {
        return findAllUsers(false);
    }

    @Nonnull
    @Override
    public List<User> findAllUsers(boolean forceEncrypted) {
        try {
            // The event is published before the query so listeners run first; an exception from a
            // listener is not caught here.
            eventPublisher.publishEvent(new PreFindAllQuery());
            return dbUsersToFullUsers(usersDao.getAllUsers(), forceEncrypted);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find all users", e);
        }
    }

    @Override
    public boolean isTheOnlyAdminUser(@Nonnull String username) {
        // True only when the admin set has exactly one name and it is this one; for example admins
        // {alice} and "alice" gives true, while {alice, bob} gives false.
        Set<String> adminUserNames = findAdminsNames();
        return adminUserNames.size() == 1 && adminUserNames.contains(username);
    }

    @Override
    public boolean isTheOnlyAdminUserOnSaas(@Nonnull String username) {
        // Outside SaaS mode this check always answers false.
        if (!accessConfig.getSystemConfiguration().getIsSaas()) {
            return false;
        }
        Set<String> adminUserNames = findAdminsNames();
        // In SaaS the "super" account is not counted as a rival admin: {super, alice} with "alice"
        // gives true, as does {alice} alone.
        return (adminUserNames.size() == 2 && adminUserNames.contains("super") && adminUserNames.contains(username))
                ||
                (adminUserNames.size() == 1 && adminUserNames.contains(username));
    }

    @Override
    public Set<String> findAdminsNames() {
        try {
            // Admins are the users whose admin custom-data entry has the value "true"; Map.of
            // forbids null values, which is fine here because the value is fixed.
            Map<String, String> adminCustomDatum = Map.of("artifactory_admin", "true");
            FindUsersFilter adminFilter = new FindUsersFilter(null, adminCustomDatum, true, null);
            List<User> admins = findUsers(new UserFilter(adminFilter, null), false);
            // Collected into a set, so duplicate usernames from the query collapse.
            return admins.stream().map(User::getUsername).collect(Collectors.toSet());
        } catch (SQLRuntimeException e) {
            throw new AccessStorageException("could not find admins", e);
        }
    }

    @Override
    public boolean adminUserExists() {
        try {
            return !findAdminsNames().isEmpty();
        } catch (SQLRuntimeException e) {
            throw new AccessStorageException("Could not check if admin user exists", e);
        }
    }

    @Override
    public boolean deleteUserByUsername(@Nonnull String username) {
        // Whether tokens go with the user follows the token configuration; imports call the
        // private overload with false.
        return deleteUserByUsername(username, accessConfig.getConfiguration().getToken().getDeleteWithUser());
    }

    private boolean deleteUserByUsername(@Nonnull String username, boolean deleteUserTokens) {
        log.debug("deleteUserByUsername name='{}' deletedTokens='{}'", username, deleteUserTokens);
        try {
            Optional<DbUser> user = usersDao.findUserByUsername(username);
            // A missing user returns false without deleting anything or publishing an event.
            if (user.isEmpty()) {
                return false;
            }
            long id = user.get().getId();
            // Dependent rows (group links, permission actions, custom data) are removed before the
            // user row itself, and the row counts of all four deletes are summed.
            int res = usersGroupsDao.deleteAssociationsByUserId(id);
            res += permissionsActionDao.deleteAllPermissionActionsByUserId(id);
            res += usersCustomDataDao.deleteAssociationsByUserId(id);
            res += usersDao.deleteUserById(id);
            // Tokens are deleted by username after the rows and whether or not any row was
            // removed.
            if (deleteUserTokens) {
                tokenStorageService.deleteTokensByUsername(username);
            }
            // The event is sent only when at least one row across the four tables was deleted.
            if (res <= 0) {
                return false;
            }
            eventPublisher.publishEvent(new PostDeleteProcessEvent(USERS_INDEX_TYPE, username));
            return true;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete user: '" + username + "'", e);
        }
    }

    /**
     * removes all users from the user related tables.
     */
    @Override
    public long deleteAllUsers() {
        try {
            // Same child-first order as single deletion; the returned total counts rows from all
            // four tables, not users. For example two users with three group links give at least
            // five.
            long res = usersGroupsDao.deleteAllUsersGroupsAssociations();
            res += permissionsActionDao.deleteAll();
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
            // True when a row was updated; the value is written as given, with no range check.
            int res = usersDao.setUserLoginAttempts(username, loginAttempts);
            return res > 0;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not set login attempts for user: '" + username + "'", e);
        }
    }

    @Override
    public long increaseLoginAttempts(String username) {
        try {
            // Returns the count after the increment as reported by the DAO.
            return usersDao.increaseAndGetUserLoginAttempts(username);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not increase and get login attempts for user: '" +
                    username + "'", e);
        }
    }

    @Override
    public User setUserStatus(User user, UserStatus status) {
        try {
            // The status and modified time are written in one DAO call using the same timestamp as
            // the returned object.
            long modified = ClockUtils.epochMillis();
            int res = usersDao.setUserStatus(user.getUsername(), status.getName(), modified);
            // If no row changed, the caller's user comes back unchanged, so the caller can tell no
            // update happened only by comparing.
            return res > 0 ? UserImpl.buildFrom(user).status(status).modified(modified).build() : user;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not set status for user: '" +
                    user.getUsername() + "'", e);
        }
    }

    @Override
    public List<User> findUsersByGroup(String groupName) {
        try {
            // An unknown group name yields an empty list rather than an error.
            OptionalLong groupId = groupsDao.findGroupIdByName(groupName);
            if (groupId.isPresent()) {
                return dbUsersToFullUsers(usersDao.findUsersByGroup(groupId.getAsLong()), false).stream()
                        // filtering super user
                        .filter(user -> !user.getUsername().equals("super")).toList();
            }

            return Collections.emptyList();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find members of group '" + groupName + "'", e);
        }
    }

    private long nextUserId() {
        // Ids come from the shared generator under the "users" sequence, one call per created
        // user.
        return idGeneratorService.nextId("users");
    }

    @Nonnull
    @Override
    public List<User> findUsersByUsernames(@Nonnull Collection<String> usernames) {
        try {
            // Usernames with no row are simply absent from the result; no error is raised for
            // them.
            List<DbUser> dbUsers = usersDao.findUsersByUsernames(usernames);
            return dbUsersToFullUsers(dbUsers, false);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find users: '" + StringUtils.join(usernames, ",") + "'"
                    , e);
        }
    }

    @Override
    @Nonnull
    public List<User> findUsers(@Nonnull UserFilter filter, boolean forceEncrypted) {
        // Defaults to requiring every custom-data pair to match.
        return findUsers(filter, forceEncrypted, true);
    }

    @Nonnull
    @Override
    public List<User> findUsers(UserSort sortByColumn, boolean descendingOrder, FindAllUsersFilter filter,
            String cursor, Long limit) {
        // Null means no id restriction is passed to the DAO; it is replaced only for the
        // admin-only filter.
        List<Long> userIds = null;
        if (filter.isOnlyAdmin()) {
            try {
                // Admin-only lookups first resolve the ids of users whose admin entry is exactly
                // "true", and then pass those ids into the paged query.
                userIds = handleCustomDataQuery(Map.of(UsersUtil.BuiltInUserProperty.artifactory_admin.name(), "true"), true, true);
            } catch (SQLException e) {
                throw new AccessStorageException("Could not find user for admin custom data", e);
            }
        }
        try {
            log.debug("Fetching users by ids {}, cursor {}, limit {}, sortByColumn {}, filter {}",
                    userIds, cursor, limit, sortByColumn, filter);
            List<DbUser> dbUsers = usersDao.findUsers(sortByColumn, descendingOrder, filter, cursor, limit, userIds);
            return dbUsersToFullUsers(dbUsers, false);
        } catch (SQLException e) {
            log.debug("Exception {}", e.getMessage());
            throw new AccessStorageException("Could not find user", e);
        }
    }

    @Override
    public List<User> findUsers(@Nonnull UserFilter filter, boolean forceEncrypted, boolean shouldMatchAll) {
        try {
            // The custom-data part of the filter is resolved to user ids first; with no custom
            // data in the filter, null ids are passed and only the other filter fields apply.
            return dbUsersToFullUsers(usersDao.findUsers(filter,
                    handleCustomDataQuery(filter, shouldMatchAll)), forceEncrypted);
        } catch (IllegalStateException | SQLException e) {
            throw new AccessStorageException(
                    "Could not find user with custom data '" + filter.getCustomData() + "'", e);
        }
    }

    @Nonnull
    @Override
    public List<SlimUser> findUsersByLastModifiedPassword(long from, long to) {
        try {
            // Returns slim users built straight from the rows, without loading custom data or
            // groups.
            List<DbUser> users = usersDao.findUsersByPasswordLastModified(from, to);
            return users.stream().map(userMapper::dbUserToSlimUser).map(SlimUser.class::cast).toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find users", e);
        }
    }

    @Override
    public List<User> findUsersWithLimit(@Nonnull UserFilter filter, boolean forceEncrypted, long limit) {
        try {
            // Always uses match-all for custom data, unlike findUsers where the caller chooses.
            return dbUsersToFullUsers(usersDao.findUsersWithLimit(filter,
                    handleCustomDataQuery(filter, true), limit), forceEncrypted);
        } catch (IllegalStateException | SQLException e) {
            throw new AccessStorageException(
                    "Could not find user with custom data '" + filter.getCustomData() + "'", e);
        }
    }

    @Override
    public Optional<CustomDatum> findUserCustomData(String username, String propKey) {
        // A missing user fails with IllegalArgumentException, which mapFailure does not convert,
        // so get() rethrows it; only SQL errors become AccessStorageException.
        return tryFindUserId(username)
                .mapTry(userId -> usersCustomDataDao.getEntry(userId, propKey))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Could not find custom data '%s' for user '%s'", propKey, username))
                )
                // translate to domain model
                .map(dbCustomDataEntry -> dbCustomDataEntry.map(customDataMapper::toCustomDatum))
                .get();
    }

    @Override
    public CustomData getUserCustomData(String userName) {
        // Throws IllegalArgumentException for an unknown user, or the raw SQLException on a lookup
        // failure, because get() rethrows the failure cause.
        Long userId = tryFindUserId(userName).get();
        Map<Long, List<DbCustomDataEntry>> customDatas;
        try {
            customDatas = usersCustomDataDao.getEntries(List.of(userId));
        } catch (SQLException e) {
            throw newAccessStorageException(e, "Could not find custom data for user '%s'", userId);
        }
        List<DbCustomDataEntry> dbCustomDataEntries = customDatas.get(userId);
        // A user with no entries has no key in the map, which is answered with empty custom data.
        if (dbCustomDataEntries == null) {
            return CustomDataImpl.emptyCustomData();
        }
        return customDataMapper.customDataMap(dbCustomDataEntries);
    }

    @Override
    public int upsertCustomData(String username, String propKey, String propValue, boolean sensitive, boolean clusterLocal) {
        // update on failure
        return Try.of(() -> addCustomData(username, propKey, propValue, sensitive, clusterLocal))
                .recover(AccessStorageException.class, t -> {
                    log.debug("Could not create custom data `{}` trying to get existing", username, t);
                    return updateCustomData(username, propKey, propValue, sensitive, clusterLocal);
                })
                // get or throw
                .filter(integer -> integer > 0, () -> new AccessStorageException(String.format("Could not update user `%s` custom data", username)))
                .get();
    }

    @Override
    public int checkAndUpsertCustomData(String username, String propKey, String propValue, boolean sensitive, boolean clusterLocal) {
        // check whether exists for update or create record
        Optional<CustomDatum> datum = findUserCustomData(username, propKey);
        if (datum.isPresent()) {
            log.debug("performing update for  user {} with key {}", username, propKey);
            return updateCustomData(username, propKey, propValue, sensitive, clusterLocal);
        }

        log.debug("creating custom data for user {} with key {}", username, propKey);
        return addCustomData(username, propKey, propValue, sensitive, clusterLocal);
    }

    @Override
    public User updateKeyPair(String username, EncodedKeyPair keyPair) {
        // Resolves the user id before the update; an unknown user fails with
        // IllegalArgumentException before the DAO is called.
        List<DbCustomDataEntry> entries = createKeyPairCustomDataEntries(username, keyPair);
        try {
            usersCustomDataDao.updateEntries(entries);
        } catch (SQLException e) {
            throw newAccessStorageException(e, "Could not find matching user for user id: %s", username);
        }
        // Reloads the whole user so the returned object includes the new key entries.
        return findUserByUsername(username).orElseThrow(() -> newAccessStorageException(null, "Could not find retrieve user `%s`", username));
    }

    @Override
    public User createKeyPair(String username, EncodedKeyPair keyPair) {
        // Uses the same two entries as updateKeyPair but inserts them, so it expects the keys not
        // to exist yet.
        List<DbCustomDataEntry> entries = createKeyPairCustomDataEntries(username, keyPair);
        try {
            usersCustomDataDao.createEntries(entries);
        } catch (SQLException e) {
            throw newAccessStorageException(e, "Could not create keys for user id: %s", username);
        }
        return findUserByUsername(username).orElseThrow(() -> newAccessStorageException(null, "Could not find retrieve user `%s`", username));
    }

    private List<DbCustomDataEntry> createKeyPairCustomDataEntries(String username, EncodedKeyPair keyPair) {
        // Builds the private key entry first and the public key entry second; both use the user id
        // found by name.
        List<DbCustomDataEntry> entries = new LinkedList<>();
        Long userId = tryFindUserId(username).get();
        // Both entries are stored with sensitive and clusterLocal set to false.
        entries.add(DbCustomDataEntry.builder().ownerId(userId)
                .propKey(UsersUtil.BuiltInUserProperty.private_key.name())
                .propValue(keyPair.getEncodedPrivateKey())
                .clusterLocal(false).sensitive(false).build());

        entries.add(DbCustomDataEntry.builder().ownerId(userId)
                .propKey(UsersUtil.BuiltInUserProperty.public_key.name())
                .propValue(keyPair.getEncodedPublicKey())
                .clusterLocal(false).sensitive(false).build());
        return entries;
    }

    @Override
    public int addCustomData(String username, String propKey, String propValue, boolean sensitive, boolean clusterLocal) {
        // Returns the DAO's insert count; a missing user stays an IllegalArgumentException failure
        // and is rethrown by get().
        return tryFindUserId(username)
                .mapTry(userId -> usersCustomDataDao.createEntries(DbCustomDataEntry.builder()
                        .ownerId(userId)
                        .propKey(propKey).propValue(propValue)
                        .sensitive(sensitive).clusterLocal(clusterLocal)
                        .build()))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Could not create custom data '%s' for user '%s'", propKey, username))
                ).get();
    }

    @Override
    public int updateCustomData(String username, String propKey, String propValue, boolean sensitive, boolean clusterLocal) {
        // Sends a single entry through the batch update and returns the DAO's count; zero means no
        // row matched owner and key.
        return tryFindUserId(username)
                .mapTry(userId -> usersCustomDataDao.updateEntries(Collections.singleton(
                        DbCustomDataEntry.builder()
                                .ownerId(userId)
                                .propKey(propKey).propValue(propValue).sensitive(sensitive)
                                .clusterLocal(clusterLocal)
                                .build())))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Could not update custom data '%s' for user '%s'", propKey, username))
                ).get();
    }

    @Override
    public boolean isUserMemberOf(long userId, Collection<Long> groupIds) {
        try {
            // True when the user belongs to any of the given ids; the DAO decides what an empty
            // collection gives.
            return usersGroupsDao.userIsInAtLeastOneGroup(userId, groupIds);
        } catch (SQLException e) {
            throw newAccessStorageException(e, "Could not find matching user groups for user id: %s", userId);
        }
    }

    @Override
    public List<User> searchUsersWithPagination(String pattern, String cursor, long limit, boolean descendingOrder, UsersSortType sortType) {
        try {
            // Paging is done by the DAO through a cursor; this method only expands the rows into
            // full users.
            return dbUsersToFullUsers(usersDao.searchUsersByPattern(pattern, cursor, limit, descendingOrder, sortType), false);
        } catch (IllegalStateException | SQLException e) {
            throw new AccessStorageException(
                    "Could not find user with pattern '" + pattern + "'", e);
        }
    }


    @Override
    public Pair<Integer, List<User>> searchUsersWithPagination(long offset, long limit, boolean descendingOrder, UsersSortType sortType) {
        try {
            // The count and the page are read in two separate queries, so the first value is the
            // total of all users, not the size of this page.
            return Pair.of(allUsersCount(), dbUsersToFullUsers(usersDao.getUsersWithPagination(offset, limit, descendingOrder, sortType), false));
        } catch (IllegalStateException | SQLException e) {
            throw new AccessStorageException(
                    "Could not find users ", e);
        }
    }

    @Override
    public int allUsersCount() {
        try {
            return usersDao.countUsers();
        } catch (IllegalStateException | SQLException e) {
            throw new AccessStorageException(
                    "Could not count users ", e);
        }
    }

    @Override
    public int allNonDefaultUsersCount() {
        // Gives the same number as allUsersCount.
        return allUsersCount();
    }

    @Override
    public void createOrUpdateCustomData(String userName, Map<String, String> customDataToUpdate) {
        // Each pair is written as non-sensitive and not cluster-local, with one check-and-write
        // per key; a failure stops the loop and leaves earlier keys written.
        customDataToUpdate.forEach((key, value) -> checkAndUpsertCustomData(userName, key, value, false, false));
    }

    /**
     * The names of the users that have the custom data key, whatever its value.
     */
    @Override
    public Set<String> findUsersByCustomData(String key) {
        try {
            // A HashMap is used because Map.of rejects null values, and the null value here asks
            // for a key-only match.
            Map<String, String> keyOnly = new HashMap<>();
            keyOnly.put(key, null);
            // Exact key match with match-all off, the same argument order as
            // handleCustomDataQuery.
            List<Long> userIds = usersCustomDataDao.findUserIdsByCustomData(keyOnly, true, false);
            // Returns early so the name lookup never runs with an empty id set.
            if (userIds.isEmpty()) {
                return Set.of();
            }
            return usersDao.findUsersNamesByIds(new HashSet<>(userIds)).stream()
                    .map(Pair::getRight)
                    .collect(Collectors.toSet());
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find users with custom data '" + key + "'", e);
        }
    }

    /**
     * Marks exactly the given users as allowed to log in with basic authentication when it is
     * otherwise disabled; every other user loses the mark.
     */
    @Override
    public void setWhiteListUsers(List<String> usernames) {
        try {
            // The key is cleared for all users first, so anyone not in the list loses the mark;
            // there is no transaction here, so a later failure leaves the list only partly
            // rebuilt.
            usersCustomDataDao.deleteEntryForAll(BASIC_AUTH_WHITE_LISTED);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not clear the basic authentication white list", e);
        }
        // Each listed user gets the value "true", non-sensitive and not cluster-local; an unknown
        // username fails with IllegalArgumentException from findUserCustomData.
        usernames.forEach(username -> checkAndUpsertCustomData(username, BASIC_AUTH_WHITE_LISTED,
                Boolean.TRUE.toString(), false, false));
    }

    /**
     * Moves the users, and their group memberships, of one realm to another; returns the number of
     * users moved.
     */
    @Override
    public int updateRealms(Realm oldRealm, Realm newRealm) {
        try {
            // Group links are moved before user rows; the returned count covers only the user
            // rows.
            usersGroupsDao.updateRealms(oldRealm.getName(), newRealm.getName());
            return usersDao.updateRealms(oldRealm.getName(), newRealm.getName());
        } catch (SQLException e) {
            throw new AccessStorageException("Could not move users from realm '" + oldRealm + "' to '" + newRealm + "'", e);
        }
    }

    @Override
    public int removeCustomData(String username, String propKey) {
        // Deletes the single key for the user and returns the DAO's count, which is zero when the
        // key was not present.
        return tryFindUserId(username)
                .mapTry(userId -> usersCustomDataDao.deleteAssociationsForPropKeys(userId, List.of(propKey)))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Could not delete custom data '%s' for user '%s'", propKey, username))
                ).get();
    }

    @Override
    public int removeAllUsersCustomData(String propKey) {
        // Returns how many rows the DAO removed across all users.
        return Try.of(() -> usersCustomDataDao.deleteEntryForAll(propKey))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Could not remove custom data '%s' for all users", propKey))
                ).get();
    }

    @Override
    public int unlockAllUsers(long timeNowMillis) {
        // The time given is passed on to the DAO, which applies it to the unlocked rows.
        return Try.of(() -> usersDao.unlockAllUsers(timeNowMillis))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Failed to unlock all users"))
                ).get();
    }

    @Override
    public int unlockUsers(Set<String> users, long lastModifiedMillis) {
        // Affects only the named users and returns the number of rows the DAO changed.
        return Try.of(() -> usersDao.unlockUsers(users, lastModifiedMillis))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Failed to unlock all users"))
                ).get();
    }

    @Override
    public int setSuccessfulLogin(String username, long loginTime, String remoteAddress) {
        // A successful login forces ENABLED status and zero failed attempts in the same write as
        // the login time and address.
        return Try.of(() -> usersDao.setUserLogin(username, UserStatus.ENABLED.getName(), loginTime, 0L, remoteAddress))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, String.format("Failed login user `%s`", username)))
                ).get();
    }

    @Override
    public int updateFailedLogin(String username, int numberOfLockAttempts, int secondsToUnlock) {
        // An empty Optional fails the filter and becomes AccessStorageException, as does a SQL
        // failure.
        DbUser user = Try.of(() -> usersDao.findUserByUsername(username))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .getOrElseThrow(e -> new AccessStorageException("Could not find user: '" + username + "'", e));

        // valueOf throws IllegalArgumentException if the stored status string does not match a
        // UserStatus name.
        UserStatus status = UserStatus.valueOf(user.getStatus());
        long statusLastModified = user.getStatusLastModified();
        long failedLoginAttempts = user.getFailedLoginAttempts();

        long now = ClockUtils.epochMillis();
        log.debug("user locked expiry: {}; now: {}", TimeUnit.SECONDS.toMillis(secondsToUnlock) + statusLastModified, now);
        // An expired lock is lifted before the new failure is counted. For example with
        // secondsToUnlock 60 and a lock set 90 s ago, 90000 > 60000 makes the status ENABLED and
        // the count 0. A secondsToUnlock of 0 or below never auto-unlocks.
        if (status == UserStatus.LOCKED &&
                secondsToUnlock > 0 &&
                (now - statusLastModified) > TimeUnit.SECONDS.toMillis(secondsToUnlock)) {
            status = UserStatus.ENABLED;
            failedLoginAttempts = 0;
        }

        // Counts this failure. For example with numberOfLockAttempts 3 and two stored failures the
        // count becomes 3, which is not below 3, so the user is LOCKED.
        failedLoginAttempts++;
        if (failedLoginAttempts >= numberOfLockAttempts) {
            status = UserStatus.LOCKED;
        }

        // statusLastModified moves only when the status really changed. An unlock followed by a
        // relock leaves it LOCKED, so the lock keeps its old start time.
        if (status != UserStatus.valueOf(user.getStatus())) {
            log.debug("Modifying last status to {} for user `{}`", status, user);
            statusLastModified = now;
        }

        try {
            // Status, its timestamp and the failure count are written in one DAO call, and the
            // updated row count is returned.
            return usersDao.setUserStatusAndLoginAttempts(username, status.getName(), statusLastModified, failedLoginAttempts);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not update user: '" + username + "' failed login", e);
        }
    }

    @Override
    public int updateUserPasswordEncoding(String username, String newPassword) {
        // Only the stored encoding of the password is rewritten; modified is not touched here.
        return Try.of(() -> usersDao.updateUserPasswordEncoding(username, newPassword))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Failed to unlock user '%s'", username))
                ).get();
    }


    @Override
    public boolean expireUserPassword(String username, long timeNowMillis) {
        try {
            // Any count other than exactly 1, including 0 for an unknown user, gives false.
            int affectedRows = usersDao.expireUserPassword(username, timeNowMillis);
            // 1 row should be affected only if the user exists and has a password
            if (affectedRows == 1) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException ex) {
            throw newAccessStorageException(ex, "Failed to expire all users passwords");
        }
    }


    @Override
    public int expireAllUsersPasswords(long timeNowMillis) {
        // Returns the number of rows the DAO marked expired.
        return Try.of(() -> usersDao.expireAllUsersPasswords(timeNowMillis))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Failed to expire all users passwords"))
                ).get();
    }

    @Override
    public int revalidateAllUsersPasswords(long timeNowMillis) {
        // Returns the number of rows the DAO revalidated.
        return Try.of(() -> usersDao.revalidateAllUsersPasswords(timeNowMillis))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Failed to revalidate all users passwords"))
                ).get();
    }

    @Override
    public Pair<Optional<User>, User> upsertExternalUser(User updatedUser, boolean overrideGroups, Realm groupRealm) {
        // The left side of the pair is the state before the upsert; an empty left means the user
        // was created.
        Optional<User> oldUser = findUserByUsername(updatedUser.getUsername());
        // An existing user is merged with the incoming data, while a new one is created with the
        // incoming groups plus the auto-join groups unless overrideGroups is set.
        User user = oldUser.map(u -> consolidateExternalUser(u, updatedUser, overrideGroups, groupRealm))
                .orElseGet(() -> createExternalUser(updatedUser, overrideGroups));

        return Pair.of(oldUser, user);
    }

    private User consolidateExternalUser(User currentUser, User updatedUser, boolean overrideGroups,
            Realm groupRealm) {
        // consolidate groups
        Set<UserGroup> userGroups = consolidateGroups(groupRealm, currentUser.getGroups(),
                updatedUser.getGroups(), overrideGroups);
        // Starts from the stored user, so only realm, groups and a non-blank email come from the
        // incoming data; all other fields keep their stored values.
        UserImpl.Builder builder = UserImpl.buildFrom(currentUser)
                .realm(updatedUser.getRealm())
                .groups(userGroups);

        // override email in case it exists
        if (StringUtils.isNotBlank(updatedUser.getEmail())) {
            builder.email(updatedUser.getEmail());
        }
        // build user and check equals and replace
        UserImpl modifiedUser = builder.build();
        // Writes only when something changed; otherwise the rebuilt user is returned without a
        // database call.
        if (!Objects.equals(currentUser, modifiedUser)) {
            // Goes through updateUser, which checks the username, applies group and custom-data
            // diffs and may delete tokens.
            return updateUser(modifiedUser);
        }
        return modifiedUser;
    }

    private Set<UserGroup> consolidateGroups(Realm realm, Set<? extends UserGroup> current,
            Set<? extends UserGroup> newGroups, boolean overrideGroups) {
        // In override mode the incoming groups replace all current ones, whatever their realm.
        if (overrideGroups) {
            return Sets.newHashSet(newGroups);
        }
        // Incoming groups are keyed by name, and Collectors.toMap throws IllegalStateException if
        // two of them share a name.
        Map<String, UserGroup> newGroupsMap = newGroups.stream().collect(Collectors.toMap(
                UserGroup::getName, Function.identity()));

        // Current groups of other realms are always kept, and a current group of this realm is
        // kept only if it is also incoming, in which case the current entry replaces the incoming
        // one. For example current {a, b in realm R, c in another realm} and incoming {a, d} give
        // {a (current), d, c}; b is dropped.
        current.stream()
                // keep groups of other realms and the current entries of incoming groups
                .filter(userGroup -> userGroup.getRealm() != realm ||
                        newGroupsMap.containsKey(userGroup.getName()))
                .forEach(groupToKeep -> newGroupsMap.put(groupToKeep.getName(), groupToKeep));

        return newGroupsMap.values().stream().collect(Collectors.toSet());
    }

    private User createExternalUser(User updatedUser, boolean overrideGroups) {
        try {
            // The username is checked before any group lookup or insert.
            NameValidator.validate(updatedUser.getUsername());
            Set<UserGroup> userGroups = Sets.newHashSet();
            userGroups.addAll(updatedUser.getGroups());

            // fetch auto join groups in case not override case
            if (!overrideGroups) {
                // Auto-join groups are added to the incoming ones; the set removes duplicates by
                // UserGroup equality.
                groupsDao.findAllAutoJoinGroups().stream()
                        .map(dbGroup -> new UserGroupImpl(dbGroup.getName(), Realm.valueOf(dbGroup.getRealm())))
                        .forEach(userGroups::add);
            }

            // Created through createUser, so timestamps are set to the current time.
            return createUser(UserImpl.buildFrom(updatedUser).groups(userGroups).build());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not create external user " + updatedUser.getUsername(), e);
        }
    }

    @Override
    public void unlockUser(String username, long timeNowMillis) {
        int res = Try.of(() -> usersDao.unlockUser(username, timeNowMillis))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Failed to unlock user '%s'", username))
                ).get();

        // if user wasn't found throw exception
        if (res <= 0) {
            throw new UserNotFoundException("Could not find user: '" + username + "' with LOCKED status");
        }
    }

    @Override
    public boolean changePassword(String username, String password, long lastModifiedMillis) {
        int res = Try.of(() -> usersDao.changePassword(username, password))
                .mapFailure(Case($(instanceOf(SQLException.class)), e ->
                        newAccessStorageException(e, "Failed to change password for user '%s'", username))
                ).get();

        // The modified time is bumped only when the password row changed, and the result of that
        // second update is not checked.
        if (res > 0) {
            updateUserLastModified(username, lastModifiedMillis);
            return true;
        }
        return false;
    }

    @Override
    public Set<String> findUserRealms() {
        try {
            // Returns the set of realms that at least one user belongs to, as given by the DAO.
            return usersDao.findDistinctUserRealms();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not get user realms", e);
        }
    }

    @Override
    public boolean revalidateUserPassword(String username, long timeNowMillis) {

        try {
            // True only when exactly one row was affected; an unknown user gives 0 and false.
            int affectedRows = usersDao.revalidateUserPassword(username, timeNowMillis);
            // 1 row should be affected only if the user exists and has a password
            if (affectedRows == 1) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException ex) {
            throw newAccessStorageException(ex, "Failed to revalidate password for user '%s'", username);
        }
    }


    @Nonnull
    private Try<Long> tryFindUserId(String username) {
        // Yields a Failure holding the SQLException on query errors, or an
        // IllegalArgumentException when the name has no id; callers convert only the SQL case.
        return Try.of(() -> usersDao.findUserIdByUsername(username))
                .map(longOpt ->
                        longOpt.orElseThrow(() ->
                                new IllegalArgumentException(String.format("Could not find user '%s'", username))
                        )
                );
    }

    @Nonnull
    private AccessStorageException newAccessStorageException(Exception e, String message, Object... params) {
        // Formats the message with the parameters; a null cause builds the exception without a
        // cause, which the key-pair lookups use.
        String errorMsg = String.format(message, params);
        return e == null ? new AccessStorageException(errorMsg) : new AccessStorageException(errorMsg, e);
    }

    /**
     * returns the relevant user ids if the filter contains custom data
     * **/
    private List<Long> handleCustomDataQuery(UserFilter filter, boolean shouldMatchAll) throws SQLException {
        // An empty or null custom-data map returns null, which the DAO receives as "no id
        // restriction".
        if (!CollectionUtils.isEmpty(filter.getCustomData())) {
            return handleCustomDataQuery(filter.getCustomData(), filter.isExactKeyMatch(), shouldMatchAll);
        }
        return null;
    }


    private List<Long> handleCustomDataQuery(Map<String, String> customData, boolean exactKeyMatch,
            boolean shouldMatchAll)
            throws SQLException {
        // exactKeyMatch and shouldMatchAll are passed through unchanged to the DAO.
        return usersCustomDataDao.findUserIdsByCustomData(customData, exactKeyMatch,
                shouldMatchAll);

    }

    private DbUser userToDbUser(User user, long id) {
        // The legacy null-password marker is turned into null before validation, so it is never
        // stored in that form.
        String password = migrateMd5NullPassword(user.getPassword());
        // Throws IllegalArgumentException if the encoder does not support the password's encoding
        // type.
        requireValidPasswordFormat(password, user.getUsername());
        return userMapper.userToDbUser(UserImpl.buildFrom(user).password(password).build(), id);
    }

    /**
     * Migrates md5 null password to new format if it finds it, otherwise returns the password.
     *
     * @param password the password
     */
    private String migrateMd5NullPassword(String password) {
        // Null and blank values are returned unchanged.
        if (StringUtils.isBlank(password)) {
            return password;
        }
        if (ENCRYPTED_MD5_NULL_PASSWORD.equalsIgnoreCase(password)) {
            return null;
        }
        return password;
    }

    private User dbUserToUser(DbUser user, Collection<DbCustomDataEntry> customData, Set<DbUserGroup> groups,
            boolean forceEncrypted) {
        // The mapper merges the row, its custom data and its group links; forceEncrypted is passed
        // on to it.
        return userMapper.dbUserToUser(user, customData, groups, forceEncrypted);
    }

    @Override
    public String backupKey() {
        return USERS_INDEX_TYPE;
    }

    @Override
    public TypeReference<List<UserImpl>> type() {
        // Anonymous subclass so that the generic type List<UserImpl> is kept for deserializing the
        // backup.
        return new TypeReference<>() {
        };
    }

    @Override
    public List<User> exportContent() {
        // Export uses the normal read path, so forceEncrypted is false.
        return findAllUsers();
    }

    @Override
    public void importContent(List<User> users, boolean saas) {
        try {
            log.info("Deleting existing users");
            // Every user row, link and custom-data entry is deleted before the import, so any user
            // not in the backup is lost.
            deleteAllUsers();

            // import incoming users
            log.info("Importing {} users", users.size());
            // Imported users get fresh ids from the generator and are not given new timestamps;
            // the password format is checked for each user.
            createUserWithRelatedEntities(users);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import users data", e);
        }
    }

    @Override
    public void importAppendContent(List<User> users, boolean saas) {
        try {
            log.info("Importing {} users", users.size());
            // create a map of username to user
            Map<String, User> usernamesToUsers =
                    users.stream().collect(Collectors.toMap(User::getUsername, Function.identity()));

            // get the same users from DB
            List<DbUser> dbUsers =
                    usersDao.findUsersByUsernames(users.stream().map(User::getUsername).toList());

            // Existing users are loaded in full so their groups and custom data can be compared.
            List<User> fullUsers = dbUsersToFullUsers(dbUsers, false);

            // whatever equal we remove from the map since we want to skip the import for those.
            // when not equals we remove them from DB so we can override later.
            fullUsers.forEach(fullUser -> {
                // A user equal on the main fields is dropped from the import; a differing one is
                // deleted, keeping its tokens, and then recreated from the backup with a new id.
                if (equalOnMainFields(usernamesToUsers.get(fullUser.getUsername()), fullUser)) {
                    usernamesToUsers.remove(fullUser.getUsername());
                } else {
                    deleteUserByUsername(fullUser.getUsername(), false);
                }
            });

            // create users
            createUserWithRelatedEntities(new ArrayList<>(usernamesToUsers.values()));
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import users data", e);
        }
    }

    @Override
    @Transactional
    public void manageUserGroups(String username, Set<Group> toAdd, Set<Group> toRemove) {
        try {
            // Fails with UserNotFoundException before any change if the username has no row.
            long userId = usersDao.findUserIdByUsername(username).orElseThrow(
                    () -> new UserNotFoundException("user: '" + username + "' does not exists"));

            Collection<DbUserGroup> dbGroupsToRemove = getDbGroups(toRemove, userId);
            // delete associations
            usersGroupsDao.deleteAssociationsForGroups(userId, dbGroupsToRemove.stream().map(DbUserGroup::getGroupId).collect(Collectors.toSet()));

            // Checked only after removals and before any addition; the rolled-back transaction
            // undoes the removals if the check throws.
            assertAnonymousNotAddedToAdminGroup(username, toAdd);

            Collection<DbUserGroup> dbGroupsToAdd = getDbGroups(toAdd, userId);
            // create associations
            usersGroupsDao.createAssociations(dbGroupsToAdd);
            // Bumps the user's modified time to the current clock after the link changes.
            updateUserLastModified(username);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not manage user groups", e);
        }
    }

    private void assertAnonymousNotAddedToAdminGroup(String username, Set<Group> toAdd) {
        // The name check ignores case, so "Anonymous" is also blocked from admin groups.
        if (username.equalsIgnoreCase("anonymous")) {
            Set<Group> adminGroups = toAdd.stream().filter(GroupUtils::isAdminGroup).collect(Collectors.toSet());
            if (!adminGroups.isEmpty()) {
                throw new IllegalArgumentException(
                        String.format("Can't add anonymous user to an admin group.groups: %s", adminGroups)
                );
            }
        }
    }

    private Collection<DbUserGroup> getDbGroups(Set<Group> groups, long userId) {
        // map groups to user groups in order to use the decorator
        Collection<UserGroup> groupsToUserGroups = groups.stream()
                .map(g -> new UserGroupImpl(g.getName(), g.getRealm())).collect(Collectors.toList());
        return userGroupsMapper.userGroupsMap(groupsToUserGroups, userId);
    }

    private int createUserWithRelatedEntities(List<User> users) throws SQLException {
        // One id is taken per user before any insert, so each user keeps the same id for its row,
        // its custom data and its group links.
        List<Pair<User, Long>> usersWithIds = users.stream()
                .map(user -> Pair.of(user, nextUserId())).toList();

        // All user rows go in one batch first; password checks run while they are mapped, so one
        // bad password stops the batch before any insert.
        int res = usersDao.createUser(usersWithIds.stream()
                .map(user -> userToDbUser(user.getLeft(), user.getRight()))
                .toArray(DbUser[]::new));

        // Custom data for all users goes in one batch, followed by all group links; the returned
        // total adds up the rows of all three inserts.
        res += usersCustomDataDao.createEntries(
                usersWithIds.stream().flatMap(user -> customDataMapper.customDataMap(
                        user.getLeft().getCustomData(), user.getRight()).stream()).toList());

        res += usersGroupsDao.createAssociations(
                usersWithIds.stream()
                        .flatMap(user -> userGroupsMapper.userGroupsMap(
                                        user.getLeft().getGroups(), user.getRight())
                                .stream()).toList()
        );
        return res;
    }

    private void requireValidPasswordFormat(String encodedPassword, String username) {
        // The encoder decides which encoding types are supported; the message tells the caller the
        // expected form is 'type$hash'.
        if (!hashEncoderService.isEncodingTypeSupported(encodedPassword)) {
            throw new IllegalArgumentException("The password of " + username +
                    " is either not in the format of 'type$hash' or the encoding type is not supported");
        }
    }

    @Autowired
    public void setUserMapper(UserMapper userMapper) {
        this.userMapper = userMapper;
    }

    @Autowired
    public void setCustomDataMapper(CustomDataMapper customDataMapper) {
        this.customDataMapper = customDataMapper;
    }

    @Override
    public void createOrUpdateSearchableCustomData(String username, String propKey, String propValue,
            boolean clusterLocal) {
        // A SHA-256 digest of the value; getBytes uses the platform default charset, so the hash
        // depends on that setting.
        MessageDigest digest = JFrogBase58.getSha256MessageDigest();
        digest.update(propValue.getBytes());
        // The real value is stored as sensitive, and its companion key holds only a short hash.
        checkAndUpsertCustomData(username, propKey, propValue, true, clusterLocal);
        // The companion key is the property key plus the suffix, and its value is the first six
        // characters of the Base58 digest, stored as non-sensitive so it can be searched.
        checkAndUpsertCustomData(username, propKey + SHASH,
                JFrogBase58.encode(digest.digest()).substring(0, 6), false, clusterLocal);
    }

    @Override
    public void removeSearchableCustomData(String username, String key) {
        // Removes the value and its hash companion in two separate calls; each one throws for an
        // unknown user.
        removeCustomData(username, key);
        removeCustomData(username, key + SHASH);
    }
}
