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
   * @param notifyExpirationMillis millis after which the user whose password will expire will be
   *     notified
   * @param configExpirationMillis the password expiration time
   * @return Created user.
   */
  @Nonnull
  @Transactional
  User createUser(@Nonnull User user, long notifyExpirationMillis, long configExpirationMillis);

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
   * The expiration here is a boxed Long, unlike the long in createUser, so callers may pass null.
   */
  @Nonnull
  @Transactional
  User updateUser(User user, long notifyExpirationMillis, Long configExpirationMillis);

  /**
   * Create user for federation
   *
   * @param user The user model
   * @param notifyValue Value of field that says how many days before expired,one should be notified
   * @param configExpiration After how many days the password will expire
   * @param projectMemberships The projects membership of the user
   * @param failureResiliency True if hard failures should be ignored
   * @return Created user.
   */
  @Nonnull
  @Transactional
  User createUserForFederation(
      @Nonnull User user,
      long notifyValue,
      long configExpiration,
      List<ProjectMembershipModel> projectMemberships,
      boolean failureResiliency);

  /**
   * As with updateUser, configExpiration is a boxed Long and may be null.
   */
  @Nonnull
  @Transactional
  User updateUserForFederation(
      User user,
      long notifyValue,
      Long configExpiration,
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
   * @param loadMemberGroups should fetch user groups
   * @return the user with the specified name, or empty if no such user exists
   */
  @Nonnull
  Optional<User> findUserByUsername(@Nonnull String username, boolean loadMemberGroups);

  /**
   * Find all existing users
   *
   * @return List of all users available in the storage
   */
  @Nonnull
  List<User> findAllUsers();

  @Nonnull
  List<User> findAllUsers(boolean fetchDetails);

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
  List<User> findUsers(@Nonnull UserFilter spec, boolean loadMemberGroups);

  List<User> findUsers(
      @Nonnull UserFilter userFilter, boolean loadMemberGroups, boolean isFetchCustomData);

  @Nonnull
  List<User> findUsers(
      UserSort sort, boolean ascending, FindAllUsersFilter filter, String customData, Long projectId);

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
   * @param memberGroups should fetch user groups
   * @param maxResults set limit results size
   * @return list of filtered users
   */
  List<User> findUsersWithLimit(@Nonnull UserFilter filter, boolean memberGroups, long maxResults);

  Optional<CustomDatum> findUserCustomData(String userName, String key);

  CustomData getUserCustomData(String userName);

  int upsertCustomData(
      String userName, String key, String value, boolean searchable, boolean isEncrypted);

  /**
   * @param userName username
   * @param key key
   * @param value value
   * @param searchable searchable
   * @param isEncrypted isEncrypted
   * @return updated custom data records
   */
  @Transactional
  int checkAndUpsertCustomData(
      String userName, String key, String value, boolean searchable, boolean isEncrypted);

  int addCustomData(
      String userName, String key, String value, boolean searchable, boolean isEncrypted);

  int removeCustomData(String userName, String key);

  int removeAllUsersCustomData(String userName);

  int updateCustomData(
      String userName, String key, String value, boolean searchable, boolean isEncrypted);

  boolean isUserMemberOf(long userId, Collection<Long> groupIds);

  /**
   * Returns an Integer paired with a list of users. start and length select which users are
   * returned.
   */
  @Transactional
  Pair<Integer, List<User>> searchUsersWithPagination(
      long start, long length, boolean ascending, UsersSortType orderBy);

  @Transactional
  User updateKeyPair(String username, EncodedKeyPair encodedKeyPair);

  @Transactional
  User createKeyPair(String username, EncodedKeyPair keyPair);

  int allNonDefaultUsersCount();

  int allUsersCount();

  /**
   * Unlike the overload above, this one takes no length, is not transactional, and returns only
   * the list without an Integer.
   */
  List<User> searchUsersWithPagination(
      String searchTerm, String customDataSearchTerm, long start, boolean ascending, UsersSortType orderBy);

  void unlockUser(String userName, long lastModifiedTime);

  int unlockAllUsers(long startOfTimes);

  /** unlocks the given users */
  int unlockUsers(Set<String> lockedUsers, long startOfTimes);

  int setSuccessfulLogin(String user, long now, String clientIp);

  @Transactional
  int updateFailedLogin(String user, int now, int failedLoginAttempts);

  int updateUserPasswordEncoding(String username, String encoding);

  /**
   * The left side is an Optional and may be empty, while the right side is a plain User.
   */
  @Transactional
  Pair<Optional<User>, User> upsertExternalUser(User user, boolean updateGroups, Realm targetRealm);

  boolean expireUserPassword(String user, long lastModified);

  int expireAllUsersPasswords(long l);

  int revalidateAllUsersPasswords(long l);

  boolean changePassword(String username, String encodedPassword, long lastModified);

  Set<String> findUserRealms();

  boolean revalidateUserPassword(String userName, long lastModified);

  /**
   * Adds or updates a custom datum on the user, and also may rewrite the searchable.permission
   * custom data entry by removing or adding an entry
   *
   * @param userName to update the data for
   * @param key key of the custom datum
   * @param value value of the custom datum
   * @param searchable (boolean) whether to add another searchable.permission or remove this one
   */
  @Nonnull
  @Transactional
  void createOrUpdateSearchableCustomData(
      String userName, String key, String value, boolean searchable);

  @Transactional
  void removeSearchableCustomData(String userName, String key);

  @Transactional
  void createOrUpdateCustomData(String userName, Map<String, String> customDataToUpdate);

  int updateRealms(Realm oldRealm, Realm newRealm);

  Set<String> findUsersByCustomData(String key);

  @Transactional
  void setWhiteListUsers(List<String> usernames);
}
