/*
 * Contract for persisting groups and their user memberships. It covers creating, looking up,
 * updating and deleting groups by name, bulk lookup and deletion, and adding or removing users
 * from a group. Every method that writes is declared @Transactional, so under Spring's transaction
 * handling each call runs as one unit. The lookup methods carry no such annotation.
 */
package org.jalrenor.access.server.db.service;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.springframework.transaction.annotation.Transactional;

public interface GroupStorageService {

    @Nonnull
    @Transactional
    Group createGroup(@Nonnull Group group) throws AccessStorageException;

    /**
     * Returns an empty Optional, not null, when no group has the given name.
     */
    @Nonnull
    Optional<Group> findGroupByName(@Nonnull String name) throws AccessStorageException;

    @Nonnull
    List<Group> findAllGroups() throws AccessStorageException;

    /**
     * Fetches every group whose name appears in the collection in one call; the result is
     * non-null.
     */
    @Nonnull
    List<Group> findGroupsByNames(@Nonnull Collection<String> names);

    /**
     * Returns whether a group was removed, letting callers tell an existing name from an unknown
     * one.
     */
    @Transactional
    boolean deleteGroupByName(String name);

    @Nonnull
    @Transactional
    Group updateGroup(@Nonnull Group group) throws AccessStorageException;

    @Transactional
    void addUsersToGroup(Group group, Collection<User> users);

    @Transactional
    void removeUsersFromGroup(Group group, Collection<User> users);

    @Transactional
    void deleteAllGroups();

    String GROUPS_KEY = "groups";
}
