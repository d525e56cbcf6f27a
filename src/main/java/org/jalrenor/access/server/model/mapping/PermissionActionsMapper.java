/*
 * Converts permission actions in both directions, between database rows that hold numeric user or
 * group ids and model objects that hold principal names. Each principal is looked up through a
 * Guava cache that loads from the users or groups DAO on a miss. When the DAO finds no principal,
 * a private checked exception is raised; the converters log a warning and drop that action. Any
 * other lookup failure becomes an IllegalStateException. Converting to database rows draws a new
 * id from the id generator for every action, before the principal is resolved.
 */
package org.jalrenor.access.server.model.mapping;

import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.jalrenor.access.server.db.dao.AccessGroupsDao;
import org.jalrenor.access.server.db.dao.AccessUsersDao;
import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.model.PermissionActionImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionActionsMapper {
    private static final Logger log = LoggerFactory.getLogger(PermissionActionsMapper.class);
    private final AccessGroupsDao groupsDao;
    private final AccessUsersDao usersDao;
    private final IdGeneratorService idGenerator;
    private final GroupsCache groupsCache;
    private final UsersCache usersCache;


    @Autowired
    public PermissionActionsMapper(final AccessGroupsDao groupsDao, final AccessUsersDao usersDao,
                                   final IdGeneratorService idGenerator, final GroupsCache groupsCache,
                                   final UsersCache usersCache) {
        this.groupsDao = groupsDao;
        this.usersDao = usersDao;
        this.idGenerator = idGenerator;
        this.usersCache = usersCache;
        this.groupsCache = groupsCache;
    }

    /**
     * Convert db permission actions to action objects while omitting actions related to non-existent principals
     *
     * @param dbActions The DB actions to convert.
     * @return A set of PermissionActionImpl objects.
     */
    public Set<PermissionActionImpl> actionsMap(Collection<DbPermissionAction> dbActions) {
        // An insertion-ordered set keeps the order of the input rows. Actions whose principal
        // cannot be resolved come back as null and are filtered out, so empty input or all-missing
        // principals give an empty set.
        Set<PermissionActionImpl> actions = Sets.newLinkedHashSet();
        dbActions.stream()
                .map(this::dbActionToAction)
                .filter(Objects::nonNull)
                .forEach(actions::add);

        return actions;
    }

    /**
     * Convert permission action objects to DB permission actions while omitting actions related to non-existent
     * principals
     *
     * @param actions Permission actions to convert to DB objects.
     * @param permId  ID of the permission (FK in DB actions.)
     * @return An immutable set of permission DB actions.
     */
    public ImmutableSet<DbPermissionAction> actionsMap(Set<? extends PermissionAction> actions, long permId) {
        Set<DbPermissionAction> dbActions = Sets.newLinkedHashSet();
        actions.stream()
                .map(action -> actionToDbAction(action, permId))
                .filter(Objects::nonNull)
                .forEach(dbActions::add);

        // Copying a LinkedHashSet into an ImmutableSet keeps the same iteration order.
        return ImmutableSet.copyOf(dbActions);
    }

    /**
     * @return If the DbPermissionAction does not represent an existing user or group - returns null
     */
    @Nullable
    private PermissionActionImpl dbActionToAction(DbPermissionAction dbAction) {
        PermissionActionImpl.Builder builder = PermissionActionImpl.builder().action(dbAction.getAction());
        // The user id is checked before the group id, so a row holding both becomes a user action.
        // A row holding neither is dropped.
        if (dbAction.getUserId() != null) {
            try {
                // On a cache miss the DAO lookup runs. An empty result throws MissingException
                // inside the loader, which reaches this code wrapped in an ExecutionException.
                String username = getFromCacheOrThrow(usersCache.getIdToName(), dbAction.getUserId(),
                        () -> usersDao.findUsernameById(dbAction.getUserId()));
                builder.user(username);
            } catch (ExecutionException e) {
                if (!(e.getCause() instanceof MissingException)) {
                    throw new IllegalStateException("Failed to resolve user", e.getCause());
                }
                // A null builder marks the action as dropped. The shared check below logs it and
                // returns null.
                builder = null;
            }
        } else if (dbAction.getGroupId() != null) {
            try {
                String groupName = getFromCacheOrThrow(groupsCache.getIdToName(), dbAction.getGroupId(),
                        () -> groupsDao.findGroupNameById(dbAction.getGroupId()));
                builder.group(groupName);
            } catch (ExecutionException e) {
                if (!(e.getCause() instanceof MissingException)) {
                    throw new IllegalStateException("Failed to resolve group", e.getCause());
                }
                builder = null;
            }
        } else {
            builder = null;
        }
        // Every dropped row reaches this point, whether its principal is missing or it has no
        // principal id, and is logged with both ids.
        if (builder == null) {
            log.warn("Permission action with ID {} in permission with ID {} is not associated to any existing user " +
                            "nor group, action is ignored. (user ID: {}, group ID: {})",
                    dbAction.getActionId(), dbAction.getPermId(), dbAction.getUserId(),
                    dbAction.getGroupId());
            return null;
        }
        return builder.build();
    }

    /**
     * @return If the PermissionAction does not contain a principal that exists - returns null
     */
    @Nullable
    private DbPermissionAction actionToDbAction(PermissionAction permAction, long permId) {
        // The id is drawn before the principal type is examined, so one id is used up even when
        // the action is dropped or its type is rejected.
        DbPermissionAction.Builder builder = DbPermissionAction.newPermissionAction(nextPermissionActionId(), permId,
                permAction.getAction());
        switch (permAction.getPrincipalType()) {
            case USER:
                try {
                    // The DAO returns an OptionalLong, but the cache loader needs an
                    // Optional<Long>, so the value is converted.
                    Long userId = getFromCacheOrThrow(usersCache.getNameToId(), permAction.getPrincipal(),
                            () -> optionalLongToOptional(usersDao.findUserIdByUsername(permAction.getPrincipal())));
                    builder.userId(userId);
                } catch (ExecutionException e) {
                    if (!(e.getCause() instanceof MissingException)) {
                        throw new IllegalStateException("Failed to resolve user", e.getCause());
                    }
                    builder = null;
                }
                break;
            case GROUP:
                try {
                    Long groupId = getFromCacheOrThrow(groupsCache.getNameToId(), permAction.getPrincipal(),
                            () -> optionalLongToOptional(groupsDao.findGroupIdByName(permAction.getPrincipal())));
                    builder.groupId(groupId);
                } catch (ExecutionException e) {
                    if (!(e.getCause() instanceof MissingException)) {
                        throw new IllegalStateException("Failed to resolve group", e.getCause());
                    }
                    builder = null;
                }
                break;
            default:
                // Only USER and GROUP principals can be stored; any other type fails the whole
                // conversion instead of being skipped.
                throw new IllegalArgumentException("Unexpected permission principal type: " + permAction.getPrincipalType());
        }
        if (builder == null) {
            // The principal type name is lowercased for the message, so USER is logged as "user".
            log.warn("Permission action '{}' in permission with ID {} is assigned for non existing {} principal '{}', " +
                            "action is ignored.",
                    permAction.getAction(), permId, permAction.getPrincipalType().toString().toLowerCase(),
                    permAction.getPrincipal());
            return null;
        }
        return builder.build();
    }

    private Optional<Long> optionalLongToOptional(OptionalLong optionalLong) {
        if (optionalLong.isPresent()) {
            return Optional.of(optionalLong.getAsLong());
        }
        return Optional.empty();
    }

    private <K, V> V getFromCacheOrThrow(Cache<K, V> cache, K key, Callable<Optional<V>> fetch) throws ExecutionException {
        // Cache.get runs the loader only for an absent key and wraps a checked loader exception in
        // ExecutionException. Because a missing principal throws instead of returning a value,
        // nothing is cached for it, and the next lookup of that key asks the DAO again.
        return cache.get(key, () -> fetch.call().orElseThrow(() -> new MissingException("" + key)));
    }

    private long nextPermissionActionId() {
        // Ids come from the generator sequence named "permission_actions", one call per converted
        // action.
        return idGenerator.nextId("permission_actions");
    }

    /**
     * MissingException is checked so that the cache wraps it in ExecutionException. Callers then
     * tell a missing principal apart from other failures by checking the cause's type.
     */
    private class MissingException extends Exception {
        MissingException(String s) {
            super("Error while converting action: " + s);
        }
    }
}
