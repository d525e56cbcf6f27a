/*
 * Declares the server's user operations in terms of this package's request and result types.
 * UserSpec is used for creation, replacement and external upserts, EditUserRequest for partial
 * edits, the two filter types for listings, and record types for invitation outcomes and password
 * expiry. Several operations come in pairs, with and without an Anonymous suffix, and the lookups
 * take a forceEncrypted flag.
 */
package org.jalrenor.access.server.service.user;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserSort;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;

/**
 * Users: create (and invite), edit, replace, find, search, delete, passwords and their expiry, custom data, groups, locking, logins and e-mail verification.
 */
public interface UsersService {

    void initReadersGroupAnonymousUserAndDefaultPermissions();

    User create(UserSpec userSpec);

    User create(UserSpec userSpec, boolean autoJoinGroups, String customerName);

    User createAndInviteUser(UserSpec userSpec, String customerName);

    /**
     * Reports outcomes as UserInviteRecord values, each with a username, a success flag and an
     * error message.
     */
    Collection<UserInviteRecord> createAndInviteUsers(List<UserSpec> usersSpec, String customerName);

    String createAndGetInvitationLink(UserSpec userSpec);

    void invite(String email, String source, String customerName);

    void invite(String email, String source, String username, String customerName);

    User createAnonymous(UserSpec userSpec);

    User createAnonymous(UserSpec userSpec, boolean autoJoinGroups);

    void registration(UserRegistrationSpec registrationSpec);

    User findByUsername(String username);

    User findByUsername(String username, boolean forceEncrypted);

    boolean isEffectiveAdminUser(User user);

    List<User> findAll(boolean forceEncrypted);

    List<User> findAllAnonymous(boolean forceEncrypted);

    void delete(String username);

    void deleteUsers(List<String> usernames);

    void deleteAnonymous(String username);

    User replace(UserSpec userSpec, boolean shouldEncodePassword);

    User replace(UserSpec userSpec, boolean shouldEncodePassword, boolean userRegistrationFlow);

    void changePassword(String username, String newPassword);

    /**
     * Per EditUserRequest, only its non-null fields are to change; isEmpty on the request tells
     * whether it holds anything to apply.
     */
    User edit(String username, EditUserRequest editUserRequest);

    /**
     * The request's add and remove sets default to empty, so a caller may give just one of them.
     */
    Set<String> manageGroupsAnonymous(String username, UpdateUserGroupsRequest updateGroupsRequest);

    void updateLastLogin(String username, long lastLoginTime, String lastLoginIp);

    long getLastLoginTime();

    List<User> findUsersByGroupName(String groupName);

    Set<String> findUsersByGroupAnonymous(Group group);

    List<User> findUsersByGroupNameAnonymous(String groupName);

    /**
     * The filter itself must not be null; within it, null criteria match all users.
     */
    List<User> findUsers(@Nonnull FindUsersFilter filter, boolean forceEncrypted);

    List<User> findUsersInternal(FindUsersFilter filter, boolean forceEncrypted);

    /**
     * Pages by a String cursor and a Long limit and sorts by a UserSort column.
     * searchUsersWithPagination differs: it takes a numeric cursor and returns an Integer paired
     * with the page.
     */
    List<User> findUsers(UserSort sortByColumn, boolean descendingOrder, FindAllUsersFilter filter, String cursor, Long limit);

    List<User> findUsersAnonymous(UserSort sortByColumn, boolean descendingOrder, FindAllUsersFilter filter, String cursor, Long limit);

    /**
     * Same filter as findUsers, with an added limit on the results.
     */
    List<User> findUsersWithLimitAnonymous(@Nonnull FindUsersFilter filter, boolean forceEncrypted, long limit);

    Set<String> findAdminNames();

    Set<String> findUsersByCustomData(String key);

    /**
     * The sensitive and clusterLocal flags match those of CustomDatumSpec: stored encrypted, and
     * kept on this cluster rather than federated.
     */
    void createOrUpdateCustomData(String username, String key, String value, boolean sensitive, boolean clusterLocal);

    void createOrUpdateCustomDataAnonymous(String username, String key, String value, boolean sensitive, boolean clusterLocal);

    void createOrUpdateSearchableCustomDataAnonymous(String username, String key, String value, boolean clusterLocal);

    void removeSearchableCustomDataAnonymous(String username, String key);

    int updateRealms(Realm oldRealm, Realm newRealm);

    String getUserCustomData(String username, String key);

    String getUserCustomDataAnonymous(String username, String key);

    boolean isUserCustomDataExists(String username, String key);

    void removeUserCustomData(String username, String key);

    void removeUserCustomDataAnonymous(String username, String key);

    void unlockUser(String username);

    void unlockUsers(Set<String> users);

    void handleSuccessfulLogin(String username, long loginTimestamp, String remoteAddress);

    Pair<Integer, List<User>> searchUsersWithPagination(long cursor, long limit, boolean descendingOrder);

    /**
     * The sortType orders the results by username or by last login time.
     */
    List<User> searchUsersByPattern(String pattern, String cursor, long limit, boolean descendingOrder, UsersSortType sortType);

    int allNonDefaultUsersCount();

    int allUsersCount();

    /**
     * The caller passes in the number of attempts before locking and the seconds until unlocking.
     */
    void handleFailedLogin(String username, int numberOfLockAttempts, int secondsToUnlock);

    User upsertExternalUser(UserSpec userSpec, boolean overrideGroups, Realm groupRealm);

    /**
     * Optional-returning counterpart of findByUsername.
     */
    Optional<User> findOptionalUser(String username);

    void expireUserPassword(String username);

    void revalidateUserPassword(String username);

    void expireAllUsersPasswords();

    void revalidateUsersPasswords();

    Set<String> findDistinctUserRealms();

    void assertNotAnonymousUser(String username);

    void unlockAllUsers();

    boolean isUserPasswordExpired(User user);

    /**
     * The window is in milliseconds; each returned PasswordExpiryUser carries the username, the
     * e-mail and the time the password was set.
     */
    Set<PasswordExpiryUser> getUsersWhichPasswordIsAboutToExpire(long millisToNotifyPriorToExpiration);

    void removeUserExternalGroups(String username, Realm realm, Realm groupsRealm);

    void setWhiteListUsers(List<String> whiteListUsers);

    void sendVerifyEmail(User user);

    void verifyEmail(User user, Integer otp);

    boolean hasManageWebhookPermission(String userName, List<String> groupNames);

    boolean hasPlatformAuditorPermission(String username, List<String> groupNames);

    void updateManageWebhook(String username, boolean isManageWebhook);
}
