/*
 * Converts a user's group memberships between the model form, which is a group name plus an
 * optional realm, and stored rows, which hold a group id and a realm name. Each direction first
 * bulk-loads the missing entries into GroupsCache and only then does per-item lookups with
 * getIfPresent, which never load. That order matters: if the reload were skipped, every group not
 * already cached would be dropped. Groups that still can't be resolved are logged and left out of
 * the result.
 */
package org.jalrenor.access.server.db.entity.mapping;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserGroupImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converter between UserGroup and DbUserGroup types.
 *
 */
@Component
public class UserGroupsMapper {

    private static final Logger log = LoggerFactory.getLogger(UserGroupsMapper.class);
    private final GroupsCache groupsCache;

    @Autowired
    public UserGroupsMapper(GroupsCache groupsCache){
        this.groupsCache = groupsCache;
    }

    /**
     * Maps a collection of UserGroup objects to a collection of DbUserGroup objects.
     */
    @Nonnull
    public Collection<DbUserGroup> userGroupsMap(@Nonnull Collection<? extends UserGroup> groups, long userId) {
        // Only names not already cached are queried. Afterwards a name can still be absent if no
        // group has it, or if the entry expired in between.
        groupsCache.reloadMissingNames(groups.stream().map(UserGroup::getName).collect(Collectors.toList()));
        // Each group is paired with its id or null, the null pairs are removed, and the rest
        // become rows for userId.
        return groups.stream().
                map(userGroupWithValue(userId)).
                filter(pair -> pair.getRight() != null).
                map(toDbUserGroup(userId)).
                collect(Collectors.toList());
    }

    @Nonnull
    public Collection<DbUserGroup> userGroupsImplMap(@Nonnull Collection<UserGroupImpl> groups, long userId) {
        // Delegates to the wildcard overload; the cast-free call works because UserGroupImpl is a
        // UserGroup.
        return userGroupsMap(groups, userId);
    }

    @Nonnull
    public Set<UserGroupImpl> userGroupsImplMap(@Nonnull Collection<DbUserGroup> dbGroups) {
        // The reverse lookup works the same way: missing ids are loaded first so that the
        // getIfPresent calls below can find them.
        groupsCache.reloadMissingIds(dbGroups.stream().map(DbUserGroup::getGroupId).collect(Collectors.toList()));
        // Collecting to a set collapses memberships that map to equal UserGroupImpl values, e.g.
        // two rows with the same group and realm.
        return dbGroups.stream().
                map(dbUserGroupWithId()).
                filter(pair -> pair.getRight() != null).
                map(toUserGroup()).
                collect(Collectors.toSet());
    }

    /**
     * Maps a collection of DbUserGroup objects to a set of UserGroup objects.
     */
    @Nonnull
    public Set<? extends UserGroup> userGroupsMap(@Nonnull Collection<DbUserGroup> dbGroups) {
        return userGroupsImplMap(dbGroups);
    }



    private Function<Pair<UserGroup, Long>, DbUserGroup> toDbUserGroup(long userId) {
        // The realm is stored by its name; a group without a realm gets a null realm column.
        return pair -> DbUserGroup.newUserGroup(userId, pair.getRight()).
                realm(pair.getLeft().getRealm() == null ? null : pair.getLeft().getRealm().getName()).
                build();
    }

    private Function<UserGroup, Pair<UserGroup, Long>> userGroupWithValue(long userId) {
        return userGroup -> {
            // The pair is kept even when the id is null; the caller filters it out after this
            // warning is logged.
            Long value = groupsCache.getNameToId().getIfPresent(userGroup.getName());
            if (value == null) {
                log.warn("Group named '{}' not found, ignored for user ID '{}'", userGroup.getName(), userId);
            }
            return Pair.of(userGroup, value);
        };
    }

    private Function<Pair<DbUserGroup, String>, UserGroupImpl> toUserGroup() {
        // The stored realm string is turned back through Realm.valueOf; a null column gives a
        // group with no realm.
        return pair -> UserGroupImpl.builder().name(pair.getRight()).
                realm(pair.getLeft().getRealm() == null ? null : Realm.valueOf(pair.getLeft().getRealm())).
                build();
    }

    private Function<DbUserGroup, Pair<DbUserGroup, String>> dbUserGroupWithId() {
        return dbGroup -> {
            String value = groupsCache.getIdToName().getIfPresent(dbGroup.getGroupId());
            if (value == null) {
                log.warn("Group with ID '{}' not found, ignored for user ID '{}'", dbGroup.getGroupId(), dbGroup.getUserId());
            }
            return Pair.of(dbGroup, value);
        };
    }
}
