/*
 * Maps a permission's actions between the model form, where each action names its user or group
 * principal, and database rows that store numeric user or group ids. Orika reaches it under the
 * name in TYPE; the model-to-database direction reads the owning permission id from the mapping
 * context's "ownerId" property and draws a fresh row id per action. Names and ids are resolved
 * through the users and groups caches, loading from the DAOs on a miss. Actions whose principal
 * cannot be found are logged and dropped, while any other lookup failure aborts the conversion
 * with IllegalStateException.
 */
package org.jalrenor.access.server.db.entity.mapping;

import com.google.common.cache.Cache;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.jalrenor.access.server.db.dao.AccessGroupsDao;
import org.jalrenor.access.server.db.dao.AccessUsersDao;
import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.model.PermissionActionImpl;
import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converter from Set<PermissionAction> to Collection<DbPermissionAction> and the other way around
 */
@SuppressWarnings("unused")
@Component
public class ActionsMapperConverter extends BidirectionalConverter<Set<PermissionAction>, Collection<DbPermissionAction>> implements EntityConverter {

    private static final Logger log = LoggerFactory.getLogger(ActionsMapperConverter.class);

    /**
     * Name under which register makes this converter available to field mappings.
     */
    public static final String TYPE = "actionsMapper";
    private final AccessGroupsDao groupsDao;
    private final AccessUsersDao usersDao;
    private final IdGeneratorService idGenerator;

    /**
     * Caches keyed in both directions, id-to-name and name-to-id; lookups here fill them from the
     * DAOs on a miss.
     */
    private final GroupsCache groupsCache;
    private final UsersCache usersCache;

    @Autowired
    public ActionsMapperConverter(AccessGroupsDao groupsDao
            , AccessUsersDao usersDao
            , IdGeneratorService idGenerator
            , GroupsCache groupsCache
            , UsersCache usersCache) {
        this.groupsDao = groupsDao;
        this.usersDao = usersDao;
        this.idGenerator = idGenerator;
        this.usersCache = usersCache;
        this.groupsCache = groupsCache;
    }

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    /**
     * Generate a collection of dbpermission actions based on a set of permission actions and a permission id
     */
    @Override
    public Collection<DbPermissionAction> convertTo(Set<PermissionAction> source, Type<Collection<DbPermissionAction>> destinationType, MappingContext mappingContext) {
        // The "ownerId" property must be set by the caller and hold a Long; it becomes the
        // permission id stored on every generated row.
        return actionsToDbActions(source, (long) mappingContext.getProperty("ownerId"));
    }

    /**
     * Generate a set of permission actions from a collection of permissions actions db entities
     */
    @Override
    public Set<PermissionAction> convertFrom(Collection<DbPermissionAction> source, Type<Set<PermissionAction>> destinationType, MappingContext mappingContext) {
        return dbActionsToActions(source);
    }

    private Set<PermissionAction> dbActionsToActions(Collection<DbPermissionAction> dbActions) {
        // A LinkedHashSet keeps the rows' order and collapses actions that compare equal; rows
        // that map to null are skipped.
        Set<PermissionAction> actions = Sets.newLinkedHashSet();
        dbActions.stream().map(this::dbActionToAction).filter(Objects::nonNull).forEach(actions::add);
        return actions;
    }

    private Collection<DbPermissionAction> actionsToDbActions(Set<PermissionAction> actions, long permId) {
        Set<DbPermissionAction> dbActions = Sets.newLinkedHashSet();
        actions.stream().map(action -> actionToDbAction(action, permId)).filter(Objects::nonNull).forEach(dbActions::add);
        return dbActions;
    }

    @Nullable
    private PermissionAction dbActionToAction(DbPermissionAction dbAction) {
        PermissionActionImpl.Builder builder = PermissionActionImpl.builder().action(dbAction.getAction());
        // The user id is checked first, so a row carrying both a user and a group id is read as a
        // user action; a row with neither is dropped with a warning.
        if (dbAction.getUserId() != null) {
            try {
                String username = getFromCacheOrThrow(usersCache.getIdToName(), dbAction.getUserId(), () -> usersDao.findUsernameById(dbAction.getUserId()));
                builder.user(username);
            } catch (ExecutionException e) {
                // Only a principal absent from the database is tolerated; a failure with any other
                // cause, such as a DAO error, is rethrown as IllegalStateException.
                if (!(e.getCause() instanceof MissingException)) {
                    throw new IllegalStateException("Failed to resolve user", e.getCause());
                }
                builder = null;
            }
        } else if (dbAction.getGroupId() != null) {
            try {
                String groupName = getFromCacheOrThrow(groupsCache.getIdToName(), dbAction.getGroupId(), () -> groupsDao.findGroupNameById(dbAction.getGroupId()));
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
        if (builder == null) {
            log.warn("Permission action with ID {} in permission with ID {} is not associated to any existing user nor group, action is ignored. (user ID: {}, group ID: {})",
                    dbAction.getActionId(), dbAction.getPermId(), dbAction.getUserId(), dbAction.getGroupId());
            return null;
        }
        return builder.build();
    }

    @Nullable
    private DbPermissionAction actionToDbAction(PermissionAction permAction, long permId) {
        // The row id is drawn from the permission_actions sequence before the principal is
        // resolved, so an action later dropped for a missing principal still uses up an id.
        DbPermissionAction.Builder builder = DbPermissionAction.newPermissionAction(nextPermissionActionId(), permId, permAction.getAction());
        switch (permAction.getPrincipalType()) {
            case USER:
                try {
                    Long userId = getFromCacheOrThrow(usersCache.getNameToId(), permAction.getPrincipal(), () -> optionalLongToOptional(usersDao.findUserIdByUsername(permAction.getPrincipal())));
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
                    Long groupId = getFromCacheOrThrow(groupsCache.getNameToId(), permAction.getPrincipal(), () -> optionalLongToOptional(groupsDao.findGroupIdByName(permAction.getPrincipal())));
                    builder.groupId(groupId);
                } catch (ExecutionException e) {
                    if (!(e.getCause() instanceof MissingException)) {
                        throw new IllegalStateException("Failed to resolve group", e.getCause());
                    }
                    builder = null;
                }
                break;
            // Principal types other than USER and GROUP are not caught below and abort the whole
            // conversion.
            default:
                throw new IllegalArgumentException("Unexpected permission principal type: " + permAction.getPrincipalType());
        }
        // The warning lowercases the principal type, e.g. USER becomes user.
        if (builder == null) {
            log.warn("Permission action '{}' in permission with ID {} is assigned for non existing {} principal '{}', action is ignored.",
                    permAction.getAction(), permId, permAction.getPrincipalType().toString().toLowerCase(), permAction.getPrincipal());
            return null;
        }
        return builder.build();
    }

    /**
     * Adapts the DAOs' OptionalLong results to the Optional the generic cache helper expects.
     */
    private Optional<Long> optionalLongToOptional(OptionalLong optionalLong) {
        if (optionalLong.isPresent()) {
            return Optional.of(optionalLong.getAsLong());
        }
        return Optional.empty();
    }

    /**
     * Returns the cached value, or runs fetch on a miss and caches its result. An empty Optional
     * becomes MissingException; being checked, Guava's Cache.get wraps it in ExecutionException,
     * and because the loader threw nothing is stored, so the next lookup for that key queries the
     * DAO again. A missing user bob thus yields a cause with message "Error while converting
     * action: bob".
     */
    private <K, V> V getFromCacheOrThrow(Cache<K, V> cache, K key, Callable<Optional<V>> fetch) throws ExecutionException {
        return cache.get(key, () -> fetch.call().orElseThrow(() -> new MissingException("" + key)));
    }

    private long nextPermissionActionId() {
        return idGenerator.nextId("permission_actions");
    }

    /**
     * Checked marker for a principal the DAO does not find; callers test for it as the
     * ExecutionException cause to tell missing principals apart from real failures.
     */
    private class MissingException extends Exception {
        MissingException(String s) {
            super("Error while converting action: " + s);
        }
    }
}
