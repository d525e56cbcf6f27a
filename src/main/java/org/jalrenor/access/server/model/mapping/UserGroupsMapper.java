/*
 * Translates a user's groups between the domain form, keyed by group name, and database rows,
 * keyed by group id. Names and ids are resolved in one batch through GroupCachingRepo. Groups the
 * repo cannot resolve are logged, at most ten per call, and left out of the result rather than
 * failing the conversion. The realm is stored as its name and rebuilt from that name on the way
 * back.
 */
package org.jalrenor.access.server.model.mapping;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserGroupImpl;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserGroupsMapper {
    private static final Logger log = LoggerFactory.getLogger(UserGroupsMapper.class);

    private final GroupCachingRepo groupsIdCache;

    @Autowired
    public UserGroupsMapper(GroupCachingRepo groupsIdCache) {
        this.groupsIdCache = groupsIdCache;
    }

    @Nonnull
    public Collection<DbUserGroup> userGroupsMap(@Nonnull Collection<? extends UserGroup> groups, long userId) {
        // Names are gathered into a set so each distinct name is looked up once. The returned map
        // must hold an entry, possibly empty, for every requested name, because the filter below
        // calls get on it directly.
        Map<String, Optional<Long>> groupNamesToId = groupsIdCache.getGroupIdsByNames(
                groups
                        .stream()
                        .map(UserGroup::getName)
                        .collect(Collectors.toSet()));
        warnIfContainsMissingIds(groupNamesToId, userId);
        // Groups whose name resolved to no id are dropped, so the result can be smaller than the
        // input.
        return groups
                .stream()
                .filter(g -> groupNamesToId.get(g.getName()).isPresent())
                .map(g -> toDbUserGroup(g, groupNamesToId.get(g.getName()).get(), userId))
                .collect(Collectors.toList());
    }

    @Nonnull
    public Set<UserGroupImpl> userGroupsImplMap(@Nonnull Collection<DbUserGroup> groups) {
        // Ids are looked up in one batch, and a group with an empty name lookup is skipped.
        // Because the result is a Set, groups that convert to equal objects are merged.
        Map<Long, Optional<String>> groupIdToNames = groupsIdCache.getGroupNamesByIds(
                groups
                        .stream()
                        .map(DbUserGroup::getGroupId)
                        .collect(Collectors.toList()));
        warnIfContainsMissingNames(groupIdToNames);
        return groups
                .stream()
                .filter(g -> groupIdToNames.get(g.getGroupId()).isPresent())
                .map(g -> toUserGroup(g, groupIdToNames.get(g.getGroupId()).get()))
                .collect(Collectors.toSet());
    }

    /**
     * A missing realm stays null; otherwise only its name is kept.
     */
    private DbUserGroup toDbUserGroup(UserGroup group, long groupId, long userId) {
        return DbUserGroup
                .newUserGroup(userId, groupId)
                .realm(group.getRealm() == null ? null : group.getRealm().getName())
                .build();
    }

    private UserGroupImpl toUserGroup(DbUserGroup group, String name) {
        return UserGroupImpl
                .builder()
                .name(name)
                .realm(group.getRealm() == null ? null : Realm.valueOf(group.getRealm()))
                .build();
    }

    /**
     * Only the first ten unresolved names in map iteration order are logged, so a user with many
     * stale group names yields one bounded warning line.
     */
    private void warnIfContainsMissingIds(Map<String, Optional<Long>> groupNamesToId, long userId) {
        List<String> missingNames = groupNamesToId
                .entrySet()
                .stream()
                .filter(e -> !e.getValue().isPresent())
                .map(Map.Entry::getKey)
                .limit(10)
                .collect(Collectors.toList());
        if (!missingNames.isEmpty()) {
            log.warn("Missing groups detected for user id '{}': {}", userId, missingNames);
        }
    }

    private void warnIfContainsMissingNames(Map<Long, Optional<String>> groupIdToNames) {
        List<Long> idsWithoutName = groupIdToNames
                .entrySet()
                .stream()
                .filter(e -> !e.getValue().isPresent())
                .map(Map.Entry::getKey)
                .limit(10)
                .collect(Collectors.toList());
        if (!idsWithoutName.isEmpty()) {
            log.warn("Missing group names detected for group ids: {}", idsWithoutName);
        }
    }
}
