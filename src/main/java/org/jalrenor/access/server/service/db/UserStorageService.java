package org.jalrenor.access.server.service.db;

import jakarta.annotation.Nonnull;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserSort;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.SlimUser;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.server.service.security.FullDecrypt;
import org.jalrenor.access.server.service.security.FullEncrypt;
import org.jalrenor.access.server.service.user.FindAllUsersFilter;
import org.jalrenor.access.server.service.user.UsersSortType;
import org.jalrenor.security.crypto.EncodedKeyPair;
import org.springframework.context.event.EventListener;
import org.springframework.transaction.annotation.Transactional;

public interface UserStorageService {
  String USERS_KEY = "users";

  /**
   * Creates a new user in the storage
   *
   * @param user user to save
   * @return the saved user, with updated values for defaults set by DB
   */
  @Nonnull
  @Transactional
  User createUser(@Nonnull User user);

  /**
   * Create user.
   *
   * @param user The user model
   * @param created the created time
   * @param modified the modified time
   * @return Created user.
   */
  @Nonnull
  @Transactional
  User createUser(@Nonnull User user, long created, long modified);

  /**
   * Updates a user with the specified name in the storage
   *
   * @param user User to update. Must have an existing username.
   * @return the updated user, never null
   */
  @Nonnull
  @Transactional
  User updateUser(@Nonnull User user);

  /**
   * dbModifiedForOptimisticLock is a boxed Long, unlike the times in createUser, so callers may
   * pass null.
   */
  @Nonnull
  @Transactional
  User updateUser(User user, long lastModified, Long dbModifiedForOptimisticLock);

  /**
   * Create user for federation
   *
   * @param user The user model
   * @param created The created time
   * @param modified The modified time
   * @param projectMemberships The projects membership of the user
   * @param failureResiliency True if hard failures should be ignored
   * @return Created user.
   */
  @Nonnull
  @Transactional
  User createUserForFederation(
      @Nonnull User user,
      long created,
      long modified,
      List<ProjectMembershipModel> projectMemberships,
      boolean failureResiliency);

  /**
   * As with updateUser, dbModifiedForOptimisticLock is a boxed Long and may be null.
   */
  @Nonnull
  @Transactional
  User updateUserForFederation(
      User user,
      long lastModified,
      Long dbModifiedForOptimisticLock,
      List<ProjectMembershipModel> projectMemberships,
      boolean failureResiliency);

  /**
   * Spring calls this when a FullEncrypt event is published. The method takes no event argument,
   * and the annotation selects the event type.
   */
  @EventListener(FullEncrypt.class)
  void fullEncrypt();

  /**
   * This uses the same mechanism, triggered by FullDecrypt.
   */
  @EventListener(FullDecrypt.class)
  void fullDecrypt();

  boolean updateUserLastLogin(
      @Nonnull String userName,
      @PositiveOrZero long lastLoginTime,
      @Nonnull String lastLoginClientIp);

  long getLastLoginTime();

  boolean updateUserLastModified(@Nonnull String userName);

  /**
   * Finds user by username
   *
   * @param username username of the user (case sensitive)
   * @return the user with the specified name, or empty if no such user exists
   */
  @Nonnull
  Optional<User> findUserByUsername(@Nonnull String username);

  /**
   * Finds user by username
   *
   * @param username username of the user (case sensitive)
   * @param forceEncrypted should return custom data values as stored, without decrypting them
   * @return the user with the specified name, or empty if no such user exists
   */
  @Nonnull
  Optional<User> findUserByUsername(@Nonnull String username, boolean forceEncrypted);

  /**
   * Find all existing users
   *
   * @return List of all users available in the storage
   */
  @Nonnull
  List<User> findAllUsers();

  @Nonnull
  List<User> findAllUsers(boolean forceEncrypted);

  boolean isTheOnlyAdminUser(@Nonnull String userName);

  boolean isTheOnlyAdminUserOnSaas(@Nonnull String userName);

  Set<String> findAdminsNames();

  boolean adminUserExists();

  /**
   * Deletes a user with the specified username.
   *
   * @param username username of the user to delete (case sensitive)
   */
  @Transactional
  boolean deleteUserByUsername(@Nonnull String username);

  /**
   * Brutally delete all users
   *
   * @return how many users were deleted
   */
  @Transactional
  long deleteAllUsers();

  /**
   * attempts has the same zero-or-greater constraint, so zero is a valid value.
   */
  boolean setLoginAttempts(String username, @PositiveOrZero long attempts);

  /**
   * Additions and removals run in one transaction, so a runtime failure rolls back both.
   */
  @Transactional
  void manageUserGroups(String username, Set<Group> groupsToAdd, Set<Group> groupsToRemove);

  long increaseLoginAttempts(String username);

  User setUserStatus(User user, UserStatus status);

  List<User> findUsersByGroup(String groupName);

  @Nonnull
  List<User> findUsersByUsernames(@Nonnull Collection<String> usernames);

  @Nonnull
  List<User> findUsers(@Nonnull UserFilter filter, boolean forceEncrypted);

  List<User> findUsers(
      @Nonnull UserFilter filter, boolean forceEncrypted, boolean shouldMatchAll);

  @Nonnull
  List<User> findUsers(
      UserSort sortByColumn, boolean descendingOrder, FindAllUsersFilter filter, String cursor, Long limit);

  /**
   * Finds all users whose password's last modified data is between "from" and "to" date.
   *
   * @param from From date
   * @param to To date
   * @return List of found users
   */
  @Nonnull
  List<SlimUser> findUsersByLastModifiedPassword(long from, long to);

  /**
   * Finds users matching the filter, up to a maximum number of results
   *
   * @param filter User filter.
   * @param forceEncrypted should return custom data values as stored, without decrypting them
   * @param limit set limit results size
   * @return list of filtered users
   */
  List<User> findUsersWithLimit(@Nonnull UserFilter filter, boolean forceEncrypted, long limit);

  Optional<CustomDatum> findUserCustomData(String userName, String propKey);

  CustomData getUserCustomData(String userName);

  int upsertCustomData(
      String userName, String propKey, String propValue, boolean sensitive, boolean clusterLocal);

  /**
   * @param userName username
   * @param propKey key
   * @param propValue value
   * @param sensitive sensitive
   * @param clusterLocal clusterLocal
   * @return updated custom data records
   */
  @Transactional
  int checkAndUpsertCustomData(
      String userName, String propKey, String propValue, boolean sensitive, boolean clusterLocal);

  int addCustomData(
      String userName, String propKey, String propValue, boolean sensitive, boolean clusterLocal);

  int removeCustomData(String userName, String propKey);

  int removeAllUsersCustomData(String propKey);

  int updateCustomData(
      String userName, String propKey, String propValue, boolean sensitive, boolean clusterLocal);

  boolean isUserMemberOf(long userId, Collection<Long> groupIds);

  /**
   * Returns an Integer paired with a list of users. offset and limit select which users are
   * returned.
   */
  @Transactional
  Pair<Integer, List<User>> searchUsersWithPagination(
      long offset, long limit, boolean descendingOrder, UsersSortType sortType);

  @Transactional
  User updateKeyPair(String username, EncodedKeyPair encodedKeyPair);

  @Transactional
  User createKeyPair(String username, EncodedKeyPair keyPair);

  int allNonDefaultUsersCount();

  int allUsersCount();

  /**
   * Unlike the overload above, this one takes a name pattern and a cursor, is not transactional,
   * and returns only the list without an Integer.
   */
  List<User> searchUsersWithPagination(
      String pattern, String cursor, long limit, boolean descendingOrder, UsersSortType sortType);

  void unlockUser(String userName, long lastModifiedTime);

  int unlockAllUsers(long timeNowMillis);

  /** unlocks the given users */
  int unlockUsers(Set<String> lockedUsers, long lastModifiedMillis);

  int setSuccessfulLogin(String username, long loginTime, String clientIp);

  @Transactional
  int updateFailedLogin(String username, int numberOfLockAttempts, int secondsToUnlock);

  int updateUserPasswordEncoding(String username, String newPassword);

  /**
   * The left side is an Optional and may be empty, while the right side is a plain User.
   */
  @Transactional
  Pair<Optional<User>, User> upsertExternalUser(User user, boolean updateGroups, Realm targetRealm);

  boolean expireUserPassword(String username, long lastModified);

  int expireAllUsersPasswords(long timeNowMillis);

  int revalidateAllUsersPasswords(long timeNowMillis);

  boolean changePassword(String username, String encodedPassword, long lastModified);

  Set<String> findUserRealms();

  boolean revalidateUserPassword(String userName, long lastModified);

  /**
   * Adds or updates a sensitive custom datum on the user, and also adds or updates a companion
   * entry under the key plus "_shash" that holds a short hash of the value
   *
   * @param userName to update the data for
   * @param propKey key of the custom datum
   * @param propValue value of the custom datum
   * @param clusterLocal whether both entries are cluster local
   */
  @Nonnull
  @Transactional
  void createOrUpdateSearchableCustomData(
      String userName, String propKey, String propValue, boolean clusterLocal);

  @Transactional
  void removeSearchableCustomData(String userName, String key);

  @Transactional
  void createOrUpdateCustomData(String userName, Map<String, String> customDataToUpdate);

  int updateRealms(Realm oldRealm, Realm newRealm);

  Set<String> findUsersByCustomData(String key);

  @Transactional
  void setWhiteListUsers(List<String> usernames);
}
