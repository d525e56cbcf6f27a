package org.jalrenor.access.server.service.db;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.group.GroupsFilterSpec;
import org.springframework.transaction.annotation.Transactional;

/**
 * Storage for groups. Lookups and creation act on the current client's groups, as the method docs
 * state.
 */
public interface GroupStorageService {

    String GROUPS_KEY = "groups";

    /**
     * Creates a group for the current client in access storage.
     *
     * @param group The group to store. Must have a unique name.
     * @return The group as it was stored in access storage
     * @throws AccessStorageException If storage of group failed
     */
    @Nonnull
    @Transactional
    Group createGroup(@Nonnull Group group) throws AccessStorageException;

    /**
     * Save a group entry.
     * Compared to the cleaner version {@link #createGroup(Group)} this function
     * takes the created and modified times explicitly instead of using the current time.
     *
     * @param group    The group to store. Must have a unique name.
     * @param created  The created time.
     * @param modified The modified time.
     * @return The group as it was stored in access storage
     * @throws AccessStorageException If storage of group failed
     */
    @Nonnull
    @Transactional
    Group createGroup(@Nonnull Group group, long created, long modified)
            throws AccessStorageException;

    /**
     * Finds group by name (case sensitive) for current client.
     *
     * @param name The group name
     * @return The group or empty if not found
     * @throws AccessStorageException If storage failure occur
     */
    @Nonnull
    Optional<Group> findGroupByName(@Nonnull String name) throws AccessStorageException;

    /**
     * Finds groups by name for current client, case insensitive.
     *
     * @param name The group name
     * @return The matching groups
     * @throws AccessStorageException If storage failure occur
     */
    @Nonnull
    List<Group> findGroupsByNameIgnoreCase(@Nonnull String name) throws AccessStorageException;

    /**
     * @return All groups.
     */
    @Nonnull
    List<Group> findAllGroups() throws AccessStorageException;

    /**
     * @return Pair, first object in pair is a overall count of all groups, others - a list of groups according to provided offset and limit
     */
    @Nonnull
    @Transactional
    Pair<Integer, List<Group>> findAllGroups(long offset, long limit) throws AccessStorageException;

    /**
     * Counts every group, with no paging applied.
     */
    int allGroupsCount();

    /**
     * Finds groups by names.
     *
     * @param names The names to find groups by
     * @return list of groups.
     */
    @Nonnull
    List<Group> findGroupsByNames(@Nonnull Collection<String> names);

    /**
     * Find groups matching this name pattern.
     */
    List<Group> findGroupsByNamePattern(String pattern, boolean descendingOrder, String cursor, long limit);

    /**
     * Find groups matching this filter.
     *
     * @param descendingOrder whether to order by name descending
     * @return list of matching groups.
     */
    List<Group> findGroupsByFilter(GroupsFilterSpec filter, boolean descendingOrder, String cursor, long limit);

    /**
     * Returns group names only. matchAll is passed on as given.
     */
    Set<String> findGroupNamesByCustomData(Map<String, String> customData, boolean matchAll);

    /**
     * Declared transactional so the group and permission lookups run in one transaction.
     */
    @Transactional
    Set<String> findGrantedPermissionActionsByGroupNames(Collection<String> names, Collection<String> propKeys, boolean propValue);

    /**
     * Delete group by name.
     *
     * @param name The group name to delete
     * @return True if group found and deleted.
     */
    @Transactional
    boolean deleteGroupByName(String name);

    /**
     * Update group.
     *
     * @param group The group content to update
     * @return The group
     */
    @Nonnull
    @Transactional
    Group updateGroup(@Nonnull Group group) throws AccessStorageException;

    /**
     * Updates the group found by its name, stamped with the given modified time.
     */
    @Nonnull
    @Transactional
    Group updateGroup(@Nonnull Group group, long updated) throws AccessStorageException;

    /**
     * Both membership changes run in a transaction, so a batch of users is applied together.
     */
    @Transactional
    void addUsersToGroup(Group group, Collection<User> usersToAdd);

    @Transactional
    void removeUsersFromGroup(Group group, Collection<User> usersToRemove);

    @Transactional
    void deleteAllGroups();

    /**
     * Find group name by its External ID (DN), in scope of current client.
     *
     * @param externalIds a list of group external IDs
     */
    Map<String, String> findGroupNameByExternalIds(List<String> externalIds);

    /**
     * Returns the groups of the given realm.
     */
    List<Group> findGroupsByRealm(Realm realm);

    /**
     * Upsert groups by insert or update.
     *
     * @param groupToInsert groups to insert if not exist
     * @param groupToUpdate groups to update if exist
     */
    @Transactional
    Map<Boolean, Set<Group>> upsertGroups(Collection<Group> groupToInsert, Collection<Group> groupToUpdate);

    /**
     * Removes the named user, if it belongs to the given realm, from its groups of the group realm.
     */
    @Transactional
    void removeUserFromRealmGroups(String username, Realm realm, Realm groupRealm);

    /**
     * Returns only the names, where findAllAutoJoinGroups returns UserGroup entries.
     */
    Set<String> findAllAutoJoinGroupNames();

    /**
     * The names of the groups whose artifactory_admin custom data is "true".
     */
    Set<String> findAdminGroupNames();

    Collection<UserGroup> findAllAutoJoinGroups();

    /**
     * Returns ids rather than names, unlike findGroupNamesByCustomData.
     */
    List<Long> findGroupIdsByCustomData(Map<String, String> customData, boolean matchAll);
}
