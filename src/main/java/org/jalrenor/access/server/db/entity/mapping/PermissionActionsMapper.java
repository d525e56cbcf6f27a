/*
 * Converts permission actions between the stored form, which refers to a user or group by numeric
 * id, and the model form, which refers to a principal by name. Each lookup first reads the
 * id-to-name or name-to-id cache from UsersCache or GroupsCache and falls back to a DAO query on a
 * miss; a found value is then stored in that shared cache. An action whose principal can't be
 * found is logged and dropped, not returned. Any other lookup failure is raised as an exception.
 * Each stored action gets a fresh id from the id generator.
 */
package org.jalrenor.access.server.db.entity.mapping;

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

/**
 * Converter between PermissionAction and DbPermissionAction types.
 *
 */
@Component
public class PermissionActionsMapper {

    private static final Logger log = LoggerFactory.getLogger(PermissionActionsMapper.class);

    private final AccessGroupsDao groupsDao;
    private final AccessUsersDao usersDao;

    private final IdGeneratorService idGenerator;
    private final GroupsCache groupsCache;
    private final UsersCache usersCache;

    @Autowired
    public PermissionActionsMapper(AccessGroupsDao groupsDao, AccessUsersDao usersDao, IdGeneratorService idGenerator,
                                   GroupsCache groupsCache, UsersCache usersCache) {
        this.groupsDao = groupsDao;
        this.usersDao = usersDao;
        this.idGenerator = idGenerator;
        this.usersCache = usersCache;
        this.groupsCache = groupsCache;
    }

    /**
     * Maps a collection of DbPermissionActions to a set of PermissionActionImpl objects.
     */
    public Set<PermissionActionImpl> actionsMap(Collection<DbPermissionAction> dbActions) {
        // The LinkedHashSet keeps input order and collapses actions that are equal after
        // conversion; dropped actions arrive here as null and are filtered out.
        Set<PermissionActionImpl> actions = Sets.newLinkedHashSet();
        dbActions.stream().
                map(this::dbActionToAction).
                filter(Objects::nonNull).
                forEach(actions::add);
        return actions;
    }

    /**
     * Converts the given actions set into a set of db actions.
     *
     * @param actions The actions to convert.
     * @param permId  The ID of the permission that the actions will be associated with.
     * @return Set of converted db actions.
     */
    public ImmutableSet<DbPermissionAction> actionsMap(Set<? extends PermissionAction> actions, long permId) {
        // Same ordering and null-dropping as the other overload; the copy keeps insertion order
        // and is returned immutable.
        Set<DbPermissionAction> dbActions = Sets.newLinkedHashSet();
        actions.stream().
                map(action -> actionToDbAction(action, permId)).
                filter(Objects::nonNull).
                forEach(dbActions::add);
        return ImmutableSet.copyOf(dbActions);
    }

    /**
     * Converts a single db action to an action.
     * The user / group names are retrieved from the cache or the database by the given IDs.
     * If can't find a user / group name, returns null (a warning will be logged).
     *
     *
     * @param dbAction DB action to convert.
     * @return Action or null if the the user/group can't be found.
     */
    @Nullable
    private PermissionActionImpl dbActionToAction(DbPermissionAction dbAction) {
        // Each branch either sets a principal on the builder or sets it to null, and null means
        // "skip this action".
        PermissionActionImpl.Builder builder = PermissionActionImpl.builder().action(dbAction.getAction());
        // If both ids are set, the user id wins and the group id is never consulted.
        if (dbAction.getUserId() != null) {
            try {
                // On a cache miss the DAO is queried. An empty result becomes a MissingException,
                // so a missing user is not cached and is queried again next time.
                String username = getFromCacheOrThrow(usersCache.getIdToName(), dbAction.getUserId(), () -> {
                    return usersDao.findUsernameById(dbAction.getUserId());
                }
                );
                builder.user(username);
            } catch (ExecutionException e) {
                // Only a missing principal is tolerated. Other checked failures from the loader
                // are rethrown as IllegalStateException, while the logged-and-ignored path is
                // reserved for missing ids.
                if (!(e.getCause() instanceof MissingException)) { throw new IllegalStateException("Failed to resolve user", e.getCause()); }
                builder = null;
            }
        } else if (dbAction.getGroupId() != null) {
            try {
                String groupName = getFromCacheOrThrow(groupsCache.getIdToName(), dbAction.getGroupId(), () -> {
                    return groupsDao.findGroupNameById(dbAction.getGroupId());
                }
                );
                builder.group(groupName);
            } catch (ExecutionException e) {
                if (!(e.getCause() instanceof MissingException)) { throw new IllegalStateException("Failed to resolve group", e.getCause()); }
                builder = null;
            }
        } else {
            // An action with neither a user id nor a group id is treated the same as one with an
            // unknown principal.
            builder = null;
        }
        if (builder == null) {
            log.warn("Permission action with ID {} in permission with ID {} is not associated to any existing user nor group, action is ignored. (user ID: {}, group ID: {})", dbAction.getActionId(), dbAction.getPermId(), dbAction.getUserId(), dbAction.getGroupId());
        }
        return builder == null ? null : builder.build();
    }

    @Nullable
    private DbPermissionAction actionToDbAction(PermissionAction permAction, long permId) {
        // The new action id is drawn before the principal is resolved, so one id is used up even
        // when the action is later dropped.
        DbPermissionAction.Builder builder = DbPermissionAction.newPermissionAction(
                nextPermissionActionId(), permId, permAction.getAction());
        switch (permAction.getPrincipalType()) {
            case USER:
                try {
                    // The DAO returns an OptionalLong, which is boxed into Optional<Long> to fit
                    // getFromCacheOrThrow's generic loader.
                    Long userId = getFromCacheOrThrow(usersCache.getNameToId(), permAction.getPrincipal(), () -> {
                        return optionalLongToOptional(usersDao.findUserIdByUsername(permAction.getPrincipal()));
                    }
                    );
                    builder.userId(userId);
                } catch (ExecutionException e) {
                    if (!(e.getCause() instanceof MissingException)) { throw new IllegalStateException("Failed to resolve user", e.getCause()); }
                    builder = null;
                }
                break;
            case GROUP:
                try {
                    Long groupId = getFromCacheOrThrow(groupsCache.getNameToId(), permAction.getPrincipal(), () -> {
                        return optionalLongToOptional(groupsDao.findGroupIdByName(permAction.getPrincipal()));
                    }
                    );
                    builder.groupId(groupId);
                } catch (ExecutionException e) {
                    if (!(e.getCause() instanceof MissingException)) { throw new IllegalStateException("Failed to resolve group", e.getCause()); }
                    builder = null;
                }
                break;
            default:
                // Only USER and GROUP are handled; any other principal type aborts the whole
                // conversion instead of being skipped.
                throw new IllegalArgumentException("Unexpected permission principal type: " + permAction.getPrincipalType());
        }
        if (builder == null) {
            // The type is lower-cased for the log, e.g. USER is printed as "user".
            log.warn("Permission action '{}' in permission with ID {} is assigned for non existing {} principal '{}', action is ignored.", permAction.getAction(), permId, permAction.getPrincipalType().toString().toLowerCase(), permAction.getPrincipal());
        }
        return builder == null ? null : builder.build();
    }

    private Optional<Long> optionalLongToOptional(OptionalLong optionalLong){
        if (optionalLong.isPresent()){
            return Optional.of(optionalLong.getAsLong());
        }
        return Optional.empty();
    }

    /**
     * Marks "no such principal" so that callers can tell it apart from real lookup failures when
     * they unwrap ExecutionException causes.
     */
    private class MissingException extends Exception {
        MissingException(String s) {
            super("Error while converting action: " + s);
        }
    }

    /**
     * Guava's Cache.get runs the loader only when the key is absent, stores the value it returns,
     * and wraps a checked exception such as MissingException in ExecutionException without caching
     * anything. The key is turned into a string just for the message.
     */
    private <K, V> V getFromCacheOrThrow(Cache<K, V> cache, K key, Callable<Optional<V>> fetch) throws ExecutionException{
        return cache.get(key, () -> {
            return fetch.call().orElseThrow(() -> {
                return new MissingException(key+"");
            });
        });
    }

    /**
     * All stored permission actions take their ids from the "permission_actions" sequence.
     */
    private long nextPermissionActionId() {
        return idGenerator.nextId("permission_actions");
    }
}
