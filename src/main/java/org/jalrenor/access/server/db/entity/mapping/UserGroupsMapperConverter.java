/*
 * Converts a user's group memberships between model objects that name each group and database rows
 * that store the group id with the user id. Both directions first ask the groups cache to reload
 * the keys they need, then look each one up with getIfPresent, which never loads on its own. A
 * group whose name or id is still absent is logged and left out, so the result can be smaller than
 * the input. In the model-to-database direction the user id comes from the "ownerId" property of
 * the mapping context.
 */
package org.jalrenor.access.server.db.entity.mapping;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserGroupImpl;
import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converter from Set<UserGroup> to Collection<DbUserGroup> and the other way around
 */
@SuppressWarnings("unused")
@Component
public class UserGroupsMapperConverter extends BidirectionalConverter<Set<UserGroup>, Collection<DbUserGroup>> implements EntityConverter {

    private static final Logger log = LoggerFactory.getLogger(UserGroupsMapperConverter.class);

    public static final String TYPE = "groupsMapper";

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    /**
     * Cache of group names and ids in both directions; this converter only reads it after the bulk
     * reload calls.
     */
    private final GroupsCache groupsCache;

    @Autowired
    public UserGroupsMapperConverter(GroupsCache groupsCache) {
        this.groupsCache = groupsCache;
    }

    /**
     * Generate a collection of db users groups based on the users groups set and a user id.
     */
    @Override
    public Collection<DbUserGroup> convertTo(Set<UserGroup> source, Type<Collection<DbUserGroup>> destinationType, MappingContext mappingContext) {
        // "ownerId" may hold any Number; it becomes the user id on every row.
        return userGroupsToDbUserGroups(((Number) mappingContext.getProperty("ownerId")).longValue(), source);
    }

    /**
     * Generate a set of users groups from a collection of users groups db entities.
     */
    @Override
    public Set<UserGroup> convertFrom(Collection<DbUserGroup> source, Type<Set<UserGroup>> destinationType, MappingContext mappingContext) {
        return dbUserGroupsToUserGroups(source);
    }

    @Nonnull
    private Collection<DbUserGroup> userGroupsToDbUserGroups(long userId, @Nonnull Collection<UserGroup> groups) {
        // The bulk reload must come before the stream, because the per-group lookup uses
        // getIfPresent and would miss any name not already cached.
        groupsCache.reloadMissingNames(groups.stream().map(UserGroup::getName).collect(Collectors.toList()));
        // Each group travels with its looked-up id in a Pair so the filter can drop unresolved
        // ones; the result is a List with one row per resolved group.
        return groups.stream()
                .map(userGroupWithValue(userId))
                .filter(pair -> pair.getRight() != null)
                .map(toDbUserGroup(userId))
                .collect(Collectors.toList());
    }

    @Nonnull
    private Set<UserGroup> dbUserGroupsToUserGroups(@Nonnull Collection<DbUserGroup> dbGroups) {
        groupsCache.reloadMissingIds(dbGroups.stream().map(DbUserGroup::getGroupId).collect(Collectors.toList()));
        // Rows resolve to names the same way; results go into a Set, so rows that give equal
        // groups collapse into one.
        return dbGroups.stream()
                .map(dbUserGroupWithId())
                .filter(pair -> pair.getRight() != null)
                .map(toUserGroup())
                .collect(Collectors.toSet());
    }

    private Function<Pair<UserGroup, Long>, DbUserGroup> toDbUserGroup(long userId) {
        // The realm is stored as its name, or null when the group has none.
        return pair -> DbUserGroup.newUserGroup(userId, pair.getRight())
                .realm(pair.getLeft().getRealm() == null ? null : pair.getLeft().getRealm().getName())
                .build();
    }

    private Function<UserGroup, Pair<UserGroup, Long>> userGroupWithValue(long userId) {
        return userGroup -> {
            Long value = groupsCache.getNameToId().getIfPresent(userGroup.getName());
            if (value == null) {
                log.warn("Group named '{}' not found, ignored for user ID '{}'",
                        userGroup.getName(), userId);
            }
            return Pair.of(userGroup, value);
        };
    }

    private Function<Pair<DbUserGroup, String>, UserGroup> toUserGroup() {
        // The stored realm text is turned back with Realm.valueOf, and null stays null.
        return pair -> UserGroupImpl.builder()
                .name(pair.getRight())
                .realm(pair.getLeft().getRealm() == null ? null : Realm.valueOf(pair.getLeft().getRealm()))
                .build();
    }

    private Function<DbUserGroup, Pair<DbUserGroup, String>> dbUserGroupWithId() {
        return dbGroup -> {
            String value = groupsCache.getIdToName().getIfPresent(dbGroup.getGroupId());
            if (value == null) {
                log.warn("Group with ID '{}' not found, ignored for user ID '{}'",
                        dbGroup.getGroupId(), dbGroup.getUserId());
            }
            return Pair.of(dbGroup, value);
        };
    }
}
