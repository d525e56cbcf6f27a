/*
 * Persists permissions across three tables (the permission row, its custom data and its actions)
 * through their DAOs, converting between model and database entities with the permission mapper.
 * It also keeps a per-service-id cache of futures that resolve to in-memory Permissions built from
 * the database. Every write invalidates the affected cache entries and publishes a
 * permissionsCacheInvalidate SyncChange carrying the formatted service id. Reads batch the custom
 * data and action lookups for all returned ids. The same storage backs export, full-replace import
 * and merge import of backups. SQL failures, checked or wrapped in SQLRuntimeException, surface as
 * AccessStorageException.
 */
package org.jalrenor.access.server.db.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableSet;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.db.dao.AccessGroupsDao;
import org.jalrenor.access.server.db.dao.AccessPermissionsActionsDao;
import org.jalrenor.access.server.db.dao.AccessPermissionsDao;
import org.jalrenor.access.server.db.dao.AccessUsersDao;
import org.jalrenor.access.server.db.dao.PermissionsCustomDataDao;
import org.jalrenor.access.server.db.entity.DbPermission;
import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.access.server.db.entity.DbPermissionCustomData;
import org.jalrenor.access.server.db.entity.mapping.event.PreFindAllQuery;
import org.jalrenor.access.server.db.entity.mapping.type.PermissionMapper;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.PermissionNotFoundException;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.service.backup.BackupOrder;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.communication.sync.SyncChange;
import org.jalrenor.access.server.service.communication.sync.SyncChangeType;
import org.jalrenor.access.server.service.security.Permissions;
import org.jalrenor.access.util.ClockUtils;
import org.jalrenor.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * With cache.
 *
 */
@Service
@BackupOrder(importAfter = {UserStorageServiceImpl.class, GroupStorageServiceImpl.class})
public class PermissionStorageServiceImpl implements PermissionStorageService, Backupable<List<Permission>> {

    private static final Logger log = LoggerFactory.getLogger(PermissionStorageServiceImpl.class);

    private final AccessPermissionsDao permissionsDao;
    private final AccessPermissionsActionsDao permissionsActionsDao;
    private final AccessUsersDao usersDao;
    private final AccessGroupsDao groupsDao;
    private final IdGeneratorService idGenerator;
    private final PermissionMapper permissionMapper;
    private final ApplicationEventPublisher publisher;
    private final PermissionsCustomDataDao customDataDao;
    // Each service id maps to the future of its loaded permissions. Removing an entry is the only
    // way to make the next getCachedPermissions call reload from the database.
    private ConcurrentMap<ServiceId, CompletableFuture<Permissions>> permissionsInMemory = new ConcurrentHashMap<>();

    @Autowired
    public PermissionStorageServiceImpl(AccessPermissionsDao permissionsDao,
            AccessPermissionsActionsDao permissionsActionsDao, AccessUsersDao usersDao, AccessGroupsDao groupsDao,
            IdGeneratorService idGenerator, PermissionMapper permissionMapper, ApplicationEventPublisher publisher,
            PermissionsCustomDataDao customDataDao) {
        this.permissionsDao = permissionsDao;
        this.permissionsActionsDao = permissionsActionsDao;
        this.usersDao = usersDao;
        this.groupsDao = groupsDao;
        this.idGenerator = idGenerator;
        this.permissionMapper = permissionMapper;
        this.publisher = publisher;
        this.customDataDao = customDataDao;
    }

    @Override
    public void invalidateCache(ServiceId serviceId) {
        if (serviceId == null) {
            new HashSet<>(permissionsInMemory.keySet()).forEach(this::invalidateForServiceId);
        } else {
            invalidateForServiceId(serviceId);
        }
    }

    @Nonnull
    @Override
    public synchronized CompletableFuture<Permissions> getCachedPermissions(ServiceId serviceId) {
        return permissionsInMemory.computeIfAbsent(serviceId, id ->
                CompletableFuture.supplyAsync(() -> new PermissionsSpecificServiceIdInMemoryImpl(findAllPermissionsByServiceId(id))));
    }

    private void invalidateForServiceId(ServiceId serviceId) {
        // Returning null from computeIfPresent removes the entry. An absent key is a no-op.
        permissionsInMemory.computeIfPresent(serviceId, (key, value) -> null);
    }

    private void invalidateCacheAndPublishForAccessPermission(ServiceId serviceId) {
            invalidateAndPublishForServiceId(serviceId);
    }

    // The local entry is dropped before the event is published, so this node does not keep serving
    // stale data once others are told. The event is stamped with the current epoch millis.
    private void invalidateAndPublishForServiceId(ServiceId serviceId) {
        invalidateForServiceId(serviceId);
        publisher.publishEvent(new SyncChange(SyncChangeType.permissionsCacheInvalidate, ClockUtils.epochMillis(),
                serviceId.getFormattedName()));
    }

    // Only service ids that are currently cached are invalidated and announced. An id with no
    // cache entry gets no SyncChange. The argument is returned unchanged, so callers can wrap
    // their result in one expression.
    private <T> T invalidateFullCacheAndPublish(T result) {
        new HashSet<>(permissionsInMemory.keySet()).forEach(this::invalidateAndPublishForServiceId);
        return result;
    }

    @Nonnull
    @Override
    public List<Permission> findAllPermissions() {
        try {
            return dbPermissionsToPermissions(permissionsDao.getAllPermissions());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not get all permissions", e);
        }
    }

    @Nonnull
    @Override
    public Collection<Permission> findAllPermissionsByServiceId(@Nonnull ServiceId serviceId) {
        try {
            // A PreFindAllQuery event is published before the query. This method is also the
            // loader that getCachedPermissions runs for a missing cache entry.
            publisher.publishEvent(new PreFindAllQuery());
            return dbPermissionsToPermissions(permissionsDao.findAllPermissionsByServiceId(serviceId.getFormattedName()));
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find permissions by service id " + serviceId, e);
        }
    }

    @Nonnull
    @Override
    public Collection<Permission> findAllPermissionsByServiceIdAndResourceType(@Nonnull ServiceId serviceId, String resourceType) {
        try {
            return dbPermissionsToPermissions(permissionsDao.findAllPermissionsByServiceIdAndResourceType(serviceId.getFormattedName(), resourceType));
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find permissions by service id " + serviceId, e);
        }
    }

    @Nonnull
    @Override
    public Optional<Permission> findPermissionByName(@Nonnull String name) {
        try {
            // The single-name path loads custom data and actions with two per-id queries, not the
            // batched conversion.
            return permissionsDao.findPermissionByName(name).map(this::dbPermissionToFullPermission);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find permission by name " + name, e);
        }
    }

    @Nonnull
    @Override
    public List<Permission> findPermissionsByNames(@Nonnull Collection<String> names) {
        try {
            return dbPermissionsToPermissions(permissionsDao.findPermissionsByNames(names));
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find permissions: " + StringUtils.join(names, ","), e);
        }
    }

    @Nonnull
    @Override
    public Permission createPermission(@Nonnull Permission permission) {
        try {
            long now = ClockUtils.epochMillis();
            // Created and modified both get the same current time, replacing whatever the caller
            // passed.
            Permission modifiedPermission = PermissionImpl.buildFrom(permission).created(now).modified(now).build();
            createPermissionWithRelatedEntities(Collections.singletonList(modifiedPermission));
            // Only the new permission's service id is invalidated. A fresh permission cannot leave
            // stale entries under any other id.
            invalidateCacheAndPublishForAccessPermission(permission.getServiceId());
            // The permission is re-read by name so that the result reflects the stored rows,
            // including mapped custom data and actions. If the name cannot be found right after
            // the insert, an AccessStorageException is thrown.
            return findPermissionByName(modifiedPermission.getName())
                    .orElseThrow(() -> new AccessStorageException("Could not find permission after create [" + permission.getName() + "]"));
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not create permission " + permission.getName(), e);
        }
    }

    // Each permission first gets a fresh id from the generator, so its custom data and action rows
    // can reference it. Ids carried in the input are never used. The result adds up the three DAO
    // results. For example, two permissions with three actions in total give 2 + 2 + 3 = 7 if each
    // DAO returns its inserted row count.
    private int createPermissionWithRelatedEntities(List<Permission> permissions)
            throws SQLException {
        List<Pair<Permission, Long>> permissionsWithIds = permissions.stream()
                .map(perm -> Pair.of(perm, nextPermissionId())).collect(Collectors.toList());
        // Create
        int res = permissionsDao.createPermissions(permissionsWithIds.stream()
                .map(perm -> permissionToDbPermission(perm.getLeft(), perm.getRight()))
                .toArray(DbPermission[]::new));
        res += customDataDao.createCustomData(permissionsWithIds.stream()
                .map(perm -> permissionToDbPermissionCustomData(perm.getLeft(), perm.getRight()))
                .toArray(DbPermissionCustomData[]::new));
        res += permissionsActionsDao.createActions(permissionsWithIds.stream()
                .flatMap(perm -> permissionToDbPermissionActions(perm.getLeft(), perm.getRight()).stream())
                .toArray(DbPermissionAction[]::new));
        return res;
    }

    @Nonnull
    @Override
    public Permission updatePermission(@Nonnull Permission permission) {
        try {
            // The name is the lookup key. The stored id is kept, and the other fields come from
            // the argument.
            Optional<DbPermission> existingPermission = permissionsDao.findPermissionByName(permission.getName());
            if (!existingPermission.isPresent()) {
                throw new PermissionNotFoundException("Permission not found: " + permission.getName());
            }
            long now = ClockUtils.epochMillis();
            long id = existingPermission.get().getId();
            // The old service id is read before the update, so a permission moved from service A
            // to service B invalidates both.
            ServiceId oldServiceId = dbPermissionToFullPermission(existingPermission.get()).getServiceId();
            // Only modified is refreshed. Created comes from the argument, not from the stored
            // row.
            Permission modifiedPermission = PermissionImpl.buildFrom(permission).modified(now).build();
            DbPermission dbPermission = permissionToDbPermission(modifiedPermission, id);
            int res = permissionsDao.updatePermission(dbPermission);
            // Custom data and actions are rewritten only when the permission row update reports a
            // change. Actions are replaced wholesale: all rows for the id are deleted, then the
            // new set is inserted.
            if (res > 0) {
                customDataDao.updateCustomData(permissionToDbPermissionCustomData(modifiedPermission, dbPermission.getId()));
                Set<DbPermissionAction> dbPermissionActions = permissionToDbPermissionActions(modifiedPermission, dbPermission.getId());
                permissionsActionsDao.deleteAllPermissionActionsByPermId(id);
                permissionsActionsDao.createActions(dbPermissionActions.toArray(new DbPermissionAction[0]));
            }
            invalidateCacheAndPublishForAccessPermission(permission.getServiceId());
            if (oldServiceId != null && !ArgUtils.areEqual(oldServiceId, permission.getServiceId())) {
                invalidateCacheAndPublishForAccessPermission(oldServiceId);
            }
            // The built model is returned without a re-read, so it does not reflect any
            // normalisation done by the mapper or the database.
            return modifiedPermission;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not update permission " + permission.getName(), e);
        }
    }

    private DbPermissionCustomData permissionToDbPermissionCustomData(Permission permission, long id) {
        return permissionMapper.permissionToDbPermissionCustomData(permission, id);
    }

    private Set<DbPermissionAction> permissionToDbPermissionActions(Permission permission, long id) {
        return permissionMapper.permissionToDbPermissionActions(permission.getActions(), id);
    }

    @Override
    public boolean deletePermissionByName(@Nonnull String name) {
        try {
            // An unknown name returns false without touching the cache.
            Optional<Long> id = permissionsDao.findPermissionIdByName(name);
            if (!id.isPresent()) {
                return false;
            }
            // Child rows go first, actions and then custom data, before the permission row they
            // point to. The result is true when any of the three deletes removed something.
            // Because the service id is not loaded here, every cached service id is invalidated.
            int res = permissionsActionsDao.deleteAllPermissionActionsByPermId(id.get());
            res += customDataDao.deleteByPermId(id.get());
            res += permissionsDao.deletePermissionById(id.get());
            return invalidateFullCacheAndPublish(res > 0);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete permission by name " + name, e);
        }
    }

    @Override
    public boolean deleteAllUserActions(@Nonnull String username) {
        try {
            // An unknown user only logs a warning and returns false, leaving the cache untouched.
            // Otherwise all cached services are invalidated, whether or not any action rows were
            // removed.
            OptionalLong userId = usersDao.findUserIdByUsername(username);
            if (userId.isPresent()) {
                return invalidateFullCacheAndPublish(permissionsActionsDao.deleteAllPermissionActionsByUserId(userId.getAsLong()) > 0);
            }
            log.warn("User with username '{}' not found, ignoring removal of user actions", username);
            return false;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not remove all actions for user " + username, e);
        }
    }

    @Override
    public boolean deleteAllGroupActions(@Nonnull String groupName) {
        try {
            // Same behaviour as deleteAllUserActions, but keyed by group id.
            OptionalLong groupId = groupsDao.findGroupIdByName(groupName);
            if (groupId.isPresent()) {
                return invalidateFullCacheAndPublish(permissionsActionsDao.deleteAllPermissionActionsByGroupId(groupId.getAsLong()) > 0);
            }
            log.warn("Group with name '{}' not found, ignoring removal of group actions", groupName);
            return false;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not remove all actions for group " + groupName, e);
        }
    }

    @Override
    public long deleteAllPermissions() {
        try {
            // Tables are cleared child-first. The returned total is the sum of the three delete
            // counts.
            long res = permissionsActionsDao.deleteAll();
            res += customDataDao.deleteAll();
            res += permissionsDao.deleteAllPermissions();
            return invalidateFullCacheAndPublish(res);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete all permissions", e);
        }
    }

    private List<Permission> dbPermissionsToPermissions(List<DbPermission> dbPermissions) {
        try {
            // Exactly two lookups fetch custom data and actions for all ids at once, whatever the
            // list size. A permission with no custom data gets an entry holding only its id. A
            // permission with no actions gets an empty set. The output keeps the input order.
            List<Long> permissionIds = dbPermissions.stream().map(DbPermission::getId).collect(Collectors.toList());
            Map<Long, DbPermissionCustomData> customDataResults = customDataDao.getEntries(permissionIds);
            Map<Long, Set<DbPermissionAction>> actionsDataResults = permissionsActionsDao.getPermissionsActions(permissionIds);
            return dbPermissions.stream()
                    .map(perm -> dbPermissionToPermission(perm,
                            customDataResults.computeIfAbsent(perm.getId(), key -> DbPermissionCustomData.builder().id(key).build()),
                            actionsDataResults.getOrDefault(perm.getId(), ImmutableSet.of())))
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            // The checked exception is wrapped so this helper can be used from streams and
            // lambdas. Public callers catch SQLRuntimeException and rethrow it as
            // AccessStorageException.
            throw new SQLRuntimeException(e);
        }
    }

    private Permission dbPermissionToFullPermission(DbPermission dbPermission) {
        try {
            DbPermissionCustomData customData = customDataDao.findForPermissionId(dbPermission.getId())
                    .orElseGet(() -> DbPermissionCustomData.builder().id(dbPermission.getId()).build()) ;
            List<DbPermissionAction> actions = permissionsActionsDao.getPermissionActions(dbPermission.getId());
            // The action list becomes a set, so duplicate action rows collapse into one.
            return dbPermissionToPermission(dbPermission, customData, new HashSet<>(actions));
        } catch (SQLException e) {
            throw new SQLRuntimeException(e);
        }
    }

    private Permission dbPermissionToPermission(DbPermission dbPermission, DbPermissionCustomData customData, Set<DbPermissionAction> actions) {
        return permissionMapper.dbPermissionToPermission(dbPermission, customData, actions);
    }

    private DbPermission permissionToDbPermission(Permission permission, long id) {
        return permissionMapper.permissionToDbPermission(permission, id);
    }

    private long nextPermissionId() {
        // Ids come from the generator sequence keyed "permissions", shared by every create path
        // here.
        return idGenerator.nextId("permissions");
    }

    @Override
    public String backupKey() {
        // This key names the permissions section of a backup.
        return "permissions";
    }

    @Override
    public TypeReference type() {
        // Jackson reads the backup section as a list of PermissionImpl, the concrete model type.
        return new TypeReference<List<PermissionImpl>>() {
        };
    }

    @Override
    public List<Permission> exportContent() {
        return findAllPermissions();
    }

    // This replaces all stored permissions. The class annotation orders this import after user and
    // group storage, whose ids action rows reference. Backed-up permissions get new ids, while
    // their timestamps are stored as given.
    @Override
    public void importContent(List<Permission> content) {
        try {
            // deleteAllPermissions already invalidates and announces the cached ids. Invalidating
            // again after the insert also drops any entry that was reloaded between the two steps.
            deleteAllPermissions();
            createPermissionWithRelatedEntities(content);
            invalidateFullCacheAndPublish(null);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import permissions data", e);
        }
    }

    @Override
    public void importAppendContent(List<Permission> permissions) {
        try {
            for (Permission permission : permissions) {
                Optional<DbPermission> oldPermission = permissionsDao.findPermissionByName(permission.getName());
                if (oldPermission.isPresent()) {
                    Permission existingPermission = dbPermissionToFullPermission(oldPermission.get());
                    if (equalOnMainFields(permission, existingPermission)) {
                        continue;
                    }
                    log.info("Conflict during permissions import. Overriding permission: " +
                            ToStringBuilder.reflectionToString(existingPermission));
                    // Deleting by name invalidates and announces every cached service id. The
                    // create that follows then invalidates the imported permission's own service
                    // id again.
                    deletePermissionByName(permission.getName());
                }
                createPermissionWithRelatedEntities(Collections.singletonList(permission));
                invalidateCacheAndPublishForAccessPermission(permission.getServiceId());
            }
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import permissions data", e);
        }
    }

    // Timestamps and ids are ignored. Two permissions that differ only in created or modified time
    // count as equal, so a merge import leaves them untouched.
    private static boolean equalOnMainFields(Permission permission1, Permission permission2) {
        return (ArgUtils.areEqual(permission1.getName(), permission2.getName())
                && ArgUtils.areEqual(permission1.getDisplayName(), permission2.getDisplayName())
                && ArgUtils.areEqual(permission1.getResourceType(), permission2.getResourceType())
                && ArgUtils.areEqual(permission1.getServiceId(), permission2.getServiceId())
                && ArgUtils.areEqual(permission1.getActions(), permission2.getActions())
                && ArgUtils.areEqual(permission1.getCustomData(), permission2.getCustomData()));
    }
}
