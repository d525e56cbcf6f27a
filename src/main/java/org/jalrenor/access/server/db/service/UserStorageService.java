package org.jalrenor.access.server.db.service;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.User;
import org.springframework.transaction.annotation.Transactional;

/**
 * Create, update and delete methods are transactional, so a failure partway rolls back the whole
 * operation.
 */
public interface UserStorageService {

    String USERS_KEY = "users";

    /**
     * Creates new user.
     *
     * @param user User to create. Must not be empty or contain invalid data.
     * @return Created user
     * @throws AccessStorageException When user cannot be created
     */
    @Nonnull
    @Transactional
    User createUser(@Nonnull User user) throws AccessStorageException;

    /**
     * Updates the entire user
     *
     * @param user User to update. Must not be empty or contain invalid data.
     * @return Updated user
     * @throws AccessStorageException When user cannot be updated
     */
    @Nonnull
    @Transactional
    User updateUser(@Nonnull User user) throws AccessStorageException;

    /**
     * Updates user login date
     *
     * @param username User name
     * @param lastLogin Last login time
     * @param lastLoginIp The latest login IP address of the user
     * @return true if the user was updated successfully
     */
    boolean updateUserLastLogin(@Nonnull String username, @Nonnegative long lastLogin, @Nonnull String lastLoginIp);

    /**
     * Updates user's last modified datetime.
     *
     * @param username User name
     * @return true if the user was updated successfully
     */
    boolean updateUserLastModified(@Nonnull String username);

    /**
     * Find user by it's username.
     *
     * @param username username of user to search.
     * @return durable user or empty optional when the username is not found
     * @throws AccessStorageException When operation failed
     */
    @Nonnull
    Optional<User> findUserByUsername(@Nonnull String username) throws AccessStorageException;

    /**
     * Find all users in the system.
     *
     * @return List with all the users
     * @throws AccessStorageException When operation failed
     */
    @Nonnull
    List<User> findAllUsers() throws AccessStorageException;

    /**
     * Checked per service id: a user can be the only admin of one service and not of another.
     */
    boolean isTheOnlyAdminUser(@Nonnull String username, @Nonnull ServiceId serviceId);

    /**
     * Unlike the other finders, storage failures surface here as a checked SQLException rather
     * than AccessStorageException, so callers handle it themselves.
     */
    Set<String> findAdminsNames(ServiceId serviceId) throws SQLException;

    boolean adminUserExists(@Nonnull ServiceId serviceId);

    /**
     * Deletes user by it's username.
     *
     * @param username username of user to delete.
     * @return only true if one user was deleted
     */
    @Transactional
    boolean deleteUserByUsername(@Nonnull String username);

    /**
     * Deletes all users in the system.
     *
     * @return Total number of users deleted
     * @throws AccessStorageException When operation failed
     */
    @Transactional
    long deleteAllUsers();

    /**
     * The count must not be negative.
     */
    boolean setLoginAttempts(String username, @Nonnegative long attempts);

    long increaseLoginAttempts(String username);

    /**
     * Changes only the status. Other user fields are left unchanged, unlike updateUser, which
     * replaces the entire user.
     */
    boolean setUserStatus(String username, UserStatus status);

    List<User> findUsersByGroup(String groupName);

    /**
     * Searches and returns all users that their username resides in the given collection of usernames.
     *
     * @param usernames a collection of usernames
     * @return List with all the founded users
     */
    @Nonnull
    List<User> findUsersByUsernames(@Nonnull Collection<String> usernames);

    /**
     * Searches and returns all users matched to the given filter.
     *
     * @param filter the filter to match
     * @return the list of the users that match the filter.
     */
    @Nonnull
    List<User> findUsers(@Nonnull UserFilter filter);
}
