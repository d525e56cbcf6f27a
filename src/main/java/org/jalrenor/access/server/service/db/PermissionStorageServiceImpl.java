/*
 * Stores and queries access permissions split into three kinds of rows: permission rows, target
 * rows and action rows, each target and action row holding its permission's id. Reads load these
 * rows, turn the user and group ids in action rows into names through the caching repositories,
 * and pass everything to the mappers to build Permission objects. Writes work the other way,
 * resolving names to ids before inserting rows. Most writes end by stamping a last-updated time
 * and publishing a cache-invalidation sync change. Legacy permissions are made by converting
 * current ones and renaming them through a legacy-name mapper table, or by deriving candidate
 * names from a legacy name. Backup export and import either replace all permissions or merge them
 * by name.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.util.Strings;
import org.jetbrains.annotations.VisibleForTesting;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.db.dao.AccessPermissionTargetsDao;
import org.jalrenor.access.server.db.dao.AccessPermissionsActionDao;
import org.jalrenor.access.server.db.dao.AccessPermissionsV2Dao;
import org.jalrenor.access.server.db.dao.LegacyPermissionsDao;
import org.jalrenor.access.server.db.dao.UsersGroupsDao;
import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.access.server.db.entity.DbPermissionNameMapper;
import org.jalrenor.access.server.db.entity.DbPermissionTarget;
import org.jalrenor.access.server.db.entity.DbPermissionV2;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.GroupNotFoundException;
import org.jalrenor.access.server.exception.OptimisticLockException;
import org.jalrenor.access.server.exception.PermissionNotFoundException;
import org.jalrenor.access.server.exception.UserNotFoundException;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.converter.LegacyPermissionConverter;
import org.jalrenor.access.server.model.mapping.cache.Cache;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.mapping.cache.UserCachingRepo;
import org.jalrenor.access.server.model.mapping.event.PreFindAllQuery;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.PermissionNameMapper;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.backup.BackupOrder;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.converter.permission.LegacyPermissionConverterByType;
import org.jalrenor.access.server.service.db.mappers.PermissionActionMapper;
import org.jalrenor.access.server.service.db.mappers.PermissionMapper;
import org.jalrenor.access.server.service.db.mappers.PermissionTargetMapper;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.common.ClockUtils;
import org.mapstruct.factory.Mappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.AntPathMatcher;

/**
 * Registered as a Spring service and as a backup participant under the key from backupKey. Imports
 * run after the user and group stores, because importing resolves every user and group named in an
 * action to an id through the caching repositories, and getUserIdsByNames or getGroupIdsByNames
 * throw when a name resolves to an empty value.
 */
@Service
@BackupOrder(importAfter = { UserStorageServiceImpl.class, GroupStorageServiceImpl.class })
public class PermissionStorageServiceImpl implements PermissionStorageService, Backupable<List<Permission>> {

    private static final Logger log = LoggerFactory.getLogger(PermissionStorageServiceImpl.class);

    public static final int LEGACY_PERMISSION_SHA_LENGTH = 12;

    // '_' between those parts of the legacy permission name
    public static final char LEGACY_PERMISSION_NAME_SPLITTER = '_';
    // Prefix for the PermissionNotFoundException raised by the update methods when no row has the
    // given name; the name follows directly after the trailing space.
    public static final String COULD_NOT_FIND_PERMISSION_WITH_NAME = "Could not find permission with name ";
    public static final String PERMISSIONS = "permissions";
    // Tail appended after "Username '<name>" or "User id '<id>" when a caching repository returns
    // an empty value for a key, giving for example: Username 'u1' not found while it's in the
    // permission.
    public static final String NOT_FOUND_IN_CACHE = "' not found while it's in the permission";
    // Separator placed between a context message and the underlying exception message in most
    // AccessStorageException texts in this class.
    public static final String EXCEPTION_MESSAGE_LOG = ", exception message: ";

    // Each DAO below handles one kind of row. Permission rows hold name, description, realm,
    // modifiedBy and modified. Target and action rows are tied to a permission id and a resource
    // type.
    private final AccessPermissionsV2Dao permissionsDao;
    private final AccessPermissionsActionDao permissionsActionsDao;
    private final AccessPermissionTargetsDao permissionsTargetsDao;
    // Mapper entries that tie a legacy name identifier to a current permission name and resource
    // type. A stored entry takes precedence over a generated legacy name on every legacy read
    // path.
    private final PermissionsLegacinatorStorage permissionsLegacinatorStorage;
    private final LegacyPermissionsDao legacyPermissionsDao;
    private final UsersGroupsDao usersGroupsDao;
    // Name-to-id and id-to-name lookups for users and groups. Each lookup returns an Optional per
    // key, which the helpers below either require to be present or quietly drop.
    private final UserCachingRepo userCachingRepo;
    private final GroupCachingRepo groupCachingRepo;
    // Supplies permission ids from the "permissions" sequence. The target and action mappers built
    // in the constructor are given the same generator.
    private final IdGeneratorService idGenerator;
    // Publishes PreFindAllQuery before full reads and SyncChange events after writes.
    private final ApplicationEventPublisher publisher;
    private final PermissionMapper permissionMapper;
    private final PermissionActionMapper permissionActionMapper;
    private final PermissionTargetMapper permissionTargetMapper;
    private final LegacyPermissionConverter permissionConverter;
    // Spring AntPathMatcher with its default "/" separator. Shared by targetCovers and pathMatches
    // to match target names and sub-resource paths against patterns.
    private final AntPathMatcher pathMatcher = new AntPathMatcher();
    // Keys of every legacy ResourceType constant, computed once at class load.
    // getNameCandidateWithoutResourceType tests a legacy name's ending against them in this set's
    // iteration order and stops at the first key that matches.
    private static final Set<String> legacyResourceTypes = Arrays.stream(ResourceType.class.getEnumConstants())
            .map(ResourceType::getKey).collect(Collectors.toSet());
    // Holds the last-updated time under LAST_UPDATED_KEY. markPermissionsUpdate writes the current
    // time here after writes, and getLastUpdated reads it back, falling back to
    // LAST_UPDATED_DEFAULT_VAL when nothing is stored.
    private final Cache<String, Long> lastUpdatedMtCache;

    // Taken once when the class is initialized, so until the first write every reader of
    // getLastUpdated sees this start-up time.
    @VisibleForTesting
    static final long LAST_UPDATED_DEFAULT_VAL = ClockUtils.epochMillis();

    private static final String LAST_UPDATED_KEY = "permissionLastUpdatedTime";
    // Value of the permission type column that marks internal permissions.
    // findInternalPermissionByName and the internal action setters look rows up by name together
    // with this type, and filterInternal drops permissions carrying it.
    private static final String INTERNAL_PERMISSION_TYPE = "INTERNAL";
    // Target names with wildcard meaning in targetCovers. ANY matches every requested target, ANY
    // LOCAL matches only when isLocalRepo is true, and ANY REMOTE matches only when it is false.
    private static final String ANY_TARGET = "ANY";
    private static final String ANY_LOCAL_TARGET = "ANY LOCAL";
    private static final String ANY_REMOTE_TARGET = "ANY REMOTE";
    // Suffix cut from a requested target in targetCovers. For example, "libs-cache" can also be
    // matched by a target named "libs".
    private static final String REPO_CACHE_SUFFIX = "-cache";

    // Only the DAOs, repositories, publisher and converter are stored as given. The entity mapper
    // comes from MapStruct, and the target and action mappers are built here around the same id
    // generator. The multi-tenant service, metrics service and system configuration only serve to
    // build the last-updated cache and are not kept.
    @Autowired
    public PermissionStorageServiceImpl(AccessPermissionsV2Dao permissionsDao,
                                        AccessPermissionsActionDao permissionsActionsDao,
                                        AccessPermissionTargetsDao permissionsTargetsDao,
                                        PermissionsLegacinatorStorage permissionsLegacinatorStorage,
                                        UsersGroupsDao usersGroupsDao, UserCachingRepo userCachingRepo,
                                        GroupCachingRepo groupCachingRepo, IdGeneratorService idGenerator,
                                        ApplicationEventPublisher publisher,
                                        LegacyPermissionConverter permissionConverter,
                                        MultiTenantService multiTenantService,
                                        FeatureAdoptionMetricsService featureAdoptionMetricsService,
                                        SystemConfiguration systemConfiguration,
                                        LegacyPermissionsDao legacyPermissionsDao) {
        this.permissionsDao = permissionsDao;
        this.permissionsTargetsDao = permissionsTargetsDao;
        this.permissionsActionsDao = permissionsActionsDao;
        this.permissionsLegacinatorStorage = permissionsLegacinatorStorage;
        this.usersGroupsDao = usersGroupsDao;
        this.userCachingRepo = userCachingRepo;
        this.groupCachingRepo = groupCachingRepo;
        this.idGenerator = idGenerator;
        this.publisher = publisher;
        this.permissionMapper = Mappers.getMapper(PermissionMapper.class);
        this.permissionTargetMapper = new PermissionTargetMapper(idGenerator);
        this.permissionActionMapper = new PermissionActionMapper(idGenerator);
        this.permissionConverter = permissionConverter;

        // The cache parses stored values with Long::valueOf. It is also given a function that
        // returns LAST_UPDATED_DEFAULT_VAL for any key, two empty-map suppliers, and the name it
        // is created under.
        this.lastUpdatedMtCache = new Cache<>(multiTenantService, featureAdoptionMetricsService, systemConfiguration,
                Long::valueOf, (String x) -> LAST_UPDATED_DEFAULT_VAL, x -> Map.of(),
                Map::of, "permissionsLastUpdatedCache");
        this.legacyPermissionsDao = legacyPermissionsDao;
    }

    @Override
    public String backupKey() {
        return PERMISSIONS;
    }

    @Override
    public List<Permission> exportContent() {
        // Exports the current-model view built by findAllPermissions. The backup therefore holds
        // resources, targets and member actions by name rather than by database id.
        return findAllPermissions();
    }

    @Override
    public TypeReference<List<Permission>> type() {
        // An anonymous subclass, so that the generic element type List<Permission> survives
        // erasure when Jackson reads the backup back.
        return new TypeReference<List<Permission>>() {
        };
    }

    @Override
    public void importContent(List<Permission> permissions, boolean saas) {
        // Replace-style import. deleteAllPermissions removes mapper entries, actions, targets and
        // permission rows before the backup list is inserted under fresh ids. This path skips the
        // zero-timestamp defaulting that createPermissions applies, so the imported values reach
        // the mapper as they are.
        try {
            log.info("Deleting existing permissions");
            deleteAllPermissions();

            log.info("Importing {} permissions", permissions.size());
            // createPermissionsWithRelatedEntities also marks and publishes on its own. After a
            // successful import the update time has therefore been stamped by the delete, by the
            // insert and by the calls after it.
            createPermissionsWithRelatedEntities(permissions);
            // DB operations are done now we can invalidate cache and update the value it's safe to use.
            // No risk of concurrency at this point.
            markPermissionsUpdate();
            invalidateCacheAndPublish();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import permissions data, exception message: " + e.getMessage(), e);
        }
    }

    @Override
    public void importAppendContent(List<Permission> incomingPermissions, boolean saas) {
        log.info("Importing {} permissions", incomingPermissions.size());

        // Merge-style import keyed by name. Take stored {a, b} and incoming {a', c, b}, where a'
        // differs from a in resources, description or realm: a is deleted and a' inserted, c is
        // inserted, and b is skipped if it is equal on those fields. Timestamps, modifiedBy and
        // permission type are not compared, so a permission that differs only there counts as a
        // duplicate.
        List<Permission> toImport = new ArrayList<>();
        Set<String> toDelete = new HashSet<>();
        try {
            List<Permission> allPermissions = findAllPermissions();
            // Collectors.toMap throws IllegalStateException if two stored permissions share a
            // name. Duplicates among the incoming permissions are not checked, so two incoming
            // permissions with the same new name are both queued for insertion.
            Map<String, Permission> existingPermissionsByName = allPermissions.stream()
                    .collect(Collectors.toMap(Permission::getName, Function.identity()));

            for (Permission incomingPermission : incomingPermissions) {

                Permission sameNamePermission = existingPermissionsByName.get(incomingPermission.getName());
                if (hasConflicts(sameNamePermission, incomingPermission)) {
                    log.debug("Permission {} found to have conflicts with existing permission and will override the existing one",
                            sameNamePermission.getName());
                    toDelete.add(sameNamePermission.getName());
                    toImport.add(incomingPermission);
                } else if (sameNamePermission == null) {
                    log.debug("Permission {} was found to be new, it will be imported.", incomingPermission.getName());
                    toImport.add(incomingPermission);
                } else {
                    // there is no conflict with the original one and the permission already exist
                    log.debug("Permission {} was found as duplicate of existing permission and will not be imported.", sameNamePermission.getName());
                }
            }
            // Conflicting stored permissions are removed before the replacements are inserted, so
            // rows with the same names never exist twice at once. doDeletePermissionsByNames
            // returns at once for an empty set and raises PermissionNotFoundException if a queued
            // name no longer has a row.
            doDeletePermissionsByNames(toDelete);
            createPermissionsWithRelatedEntities(toImport);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to import permissions data, exception message: " + e.getMessage(), e);
        }
        // The logged count is the number queued for insertion, new and replacing permissions
        // together.
        log.info("Finished Importing. {} permissions were eventually imported.", toImport.size());
    }

    /**
     * --- Conflict check on permissions ---
     */
    private boolean hasConflicts(Permission existingPermission, Permission incomingPermission) {
        // True only when a stored permission of that name exists and differs on a compared field.
        // A missing stored permission is not a conflict; the caller's next branch treats it as
        // new.
        return existingPermission != null && !equalOnMainFields(existingPermission, incomingPermission);
    }

    // Compares name, resource map, description and realm with Objects.equals, so resource equality
    // depends on the equals of Resource and its nested values. Created, modified, modifiedBy and
    // permission type are ignored. Two nulls count as equal, and a null first argument is unequal
    // to a non-null second.
    protected static boolean equalOnMainFields(Permission permission1, Permission permission2) {
        if (permission1 == null) {
            return permission2 == null;
        } else {
            return Objects.equals(permission1.getName(), permission2.getName())
                    && Objects.equals(permission1.getResources(), permission2.getResources())
                    && Objects.equals(permission1.getDescription(), permission2.getDescription())
                    && Objects.equals(permission1.getRealm(), permission2.getRealm());
        }
    }

    private DbPermissionV2 permissionToDbPermission(Permission permission, long id) {
        return permissionMapper.permissionToDbPermission(permission, id);
    }

    // isLegacyRequest goes to the target mapper for all of the permission's targets. The same flag
    // reaches resourcesToDbPermissionTargets and targetsToDbPermissionTargets on the other write
    // paths.
    private Set<DbPermissionTarget> targetToDbTarget(Permission permission, long id, boolean isLegacyRequest) {
        return permissionTargetMapper.permissionToDbPermissionTargets(permission, id, isLegacyRequest);

    }

    // The two name-to-id maps are built once for a whole batch and shared by every permission in
    // it, so they hold the members of all permissions being created.
    private Set<DbPermissionAction> actionToDbAction(Permission permission, long id, Map<String, Long> involvedUsersMap, Map<String, Long> involvedGroupsMap) {
        return permissionActionMapper.permissionToDbPermissionActions(id, permission, involvedUsersMap, involvedGroupsMap);
    }

    // Loads one permission's action and target rows and resolves only the user and group ids those
    // actions reference. This costs two row queries and two repository lookups per permission;
    // getPermissionsByPermissionIds does the same work for many ids in three batched queries. A
    // referenced id with no name raises UserNotFoundException or GroupNotFoundException.
    private Permission fetchEntitiesAndDbPermissionToPermission(DbPermissionV2 dbPermission) {
        try {
            List<DbPermissionAction> permissionAction = permissionsActionsDao.getPermissionActionsByPermissionId(dbPermission.getId());
            Map<Long, List<DbPermissionTarget>> permissionTarget = permissionsTargetsDao.getAllByPermissionIds(List.of(dbPermission.getId()));
            // A permission with no target rows gets an empty list instead of null.
            List<DbPermissionTarget> onlyPermissionTarget = permissionTarget.getOrDefault(dbPermission.getId(), List.of());
            Set<Long> involvedUserIds = getInvolvedUserIds(permissionAction);
            Map<Long, String> involveUsersMap = getUsernamesByIds(involvedUserIds);
            Set<Long> involvedGroupIds = getInvolvedGroupIds(permissionAction);
            Map<Long, String> involveGroupsMap = getGroupNamesByIds(involvedGroupIds);
            return dbPermissionToPermission(
                    dbPermission,
                    permissionAction,
                    onlyPermissionTarget,
                    involveUsersMap,
                    involveGroupsMap
            );
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Unable to convert db permissions to permissions, exception message: " + e.getMessage(), e);
        }
    }

    // Rows with a null group id are skipped, and getInvolvedUserIds does the same for user ids.
    // The resulting sets are what the id-to-name lookups receive.
    @Nonnull
    private static Set<Long> getInvolvedGroupIds(List<DbPermissionAction> permissionAction) {
        return permissionAction.stream()
                .map(DbPermissionAction::getGroupId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Nonnull
    private static Set<Long> getInvolvedUserIds(List<DbPermissionAction> permissionAction) {
        return permissionAction.stream()
                .map(DbPermissionAction::getUserId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    // Performs no lookups of its own. The caller supplies the id-to-name maps already resolved,
    // and this method hands them, the rows and the action and target mappers to the entity mapper.
    @Override
    public Permission dbPermissionToPermission(DbPermissionV2 dbPermission,
                                               List<DbPermissionAction> permissionAction,
                                               List<DbPermissionTarget> permissionTarget,
                                               Map<Long, String> involvedUsersMap,
                                               Map<Long, String> involvedGroupsMap) {

        return permissionMapper.dbPermissionToPermission(
                dbPermission,
                permissionActionMapper,
                permissionTargetMapper,
                permissionAction,
                permissionTarget,
                involvedUsersMap,
                involvedGroupsMap
        );
    }

    // Batch assembly. Rows are grouped by permission id, and all referenced user and group ids are
    // resolved in one lookup each. Each permission then takes its own groups, or empty lists.
    // Example: actions for ids 5 and 7 with targets only for 5 give permission 7 an empty target
    // list. Output follows the order of dbPermissions, toList makes it unmodifiable, and rows for
    // ids missing from dbPermissions are ignored after their members are resolved.
    protected List<Permission> dbPermissionsToPermissions(List<DbPermissionV2> dbPermissions,
                                                          List<DbPermissionTarget> dbTargets,
                                                          List<DbPermissionAction> dbActions) {
        Map<Long, List<DbPermissionAction>> groupedActions = dbActions.stream().collect(Collectors.groupingBy(DbPermissionAction::getPermId));
        Map<Long, List<DbPermissionTarget>> groupedTargets = dbTargets.stream().collect(Collectors.groupingBy(DbPermissionTarget::getPermId));
        Set<Long> involvedUserIds = getInvolvedUserIds(dbActions);
        Map<Long, String> involvedUsersMap = getUsernamesByIds(involvedUserIds);
        Set<Long> involvedGroupIds = getInvolvedGroupIds(dbActions);
        Map<Long, String> involvedGroupsMap = getGroupNamesByIds(involvedGroupIds);

        return dbPermissions.stream()
                .map(perm -> dbPermissionToPermission(perm,
                        groupedActions.getOrDefault(perm.getId(), List.of()),
                        groupedTargets.getOrDefault(perm.getId(), List.of()),
                        involvedUsersMap,
                        involvedGroupsMap)
                ).toList();
    }

    @Override
    @Transactional
    public Optional<Permission> createPermissionWithSingleResource(String legacyPermissionName, Permission permission) {
        // Exactly one resource is required because the legacy name is mapped against that
        // resource's type. Zero or several resources are rejected before anything is written.
        if (permission.getResources().size() != 1) {
            throw new BadRequestException("Permission can have only one resource, has " + permission.getResources());
        }
        var resource = permission.getResources().values().stream()
                .findFirst()
                .orElseThrow(() -> new BadRequestException("Permission can have only one resource, has "
                        + permission.getResources().size()));
        // The mapper entry is written before the permission, inside the same transaction. If the
        // legacy name is one the current name would generate anyway,
        // createLegacyPermissionNameInMapper skips it.
        createLegacyPermissionNameInMapper(legacyPermissionName, permission.getName(), resource.getResourceType());

        // Created as a legacy request, so the target mapper receives that flag for each target.
        var createdPermissions = createPermissions(List.of(permission), true);

        // createPermissions returns one element per input, so for this single input the result is
        // the stored copy with its timestamps defaulted.
        return createdPermissions.isEmpty() ? Optional.empty() : Optional.of(createdPermissions.get(0));
    }

    @Nonnull
    @Override
    @Transactional
    public List<Permission> createPermissions(List<Permission> permissions, boolean isLegacyRequest) {
        try {
            // One timestamp is taken for the whole batch, so every zero created or modified value
            // becomes the same value, and non-zero values are kept. Example: created 0 and
            // modified 1500 become created = now and modified 1500.
            long now = ClockUtils.epochMillis();
            List<Permission> modifiedPermissions = permissions.stream()
                    .map(curPerm -> curPerm.toBuilder().created(curPerm.getCreated() == 0 ?
                                    now : curPerm.getCreated())
                            .modified(curPerm.getModified() == 0 ? now : curPerm.getModified())
                            .build())
                    .toList();
            createPermissionsWithRelatedEntities(modifiedPermissions, isLegacyRequest);
            // The returned copies carry the defaulted timestamps. The ids allocated inside
            // createPermissionsWithRelatedEntities are not set on them.
            return modifiedPermissions;
        } catch (SQLException | SQLRuntimeException e) {
            // The error message lists the requested permission names, joined with commas.
            String permissionsNameString = permissions.stream().map(Permission::getName).collect(Collectors.joining(", "));
            throw new AccessStorageException("Could not create permissions: "
                    + permissionsNameString + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public void deletePermissionLegacyNameFromMapper(@Nonnull String legacyName) {
        // A blank legacy name is rejected with BadRequestException; otherwise the mapper entry
        // with this identifier is removed. No last-updated mark or sync event follows this change.
        if (StringUtils.isBlank(legacyName)) {
            throw new BadRequestException("Permission legacy name %s cannot be empty".formatted(legacyName));
        }
        permissionsLegacinatorStorage.deletePermissionMapperByIdentifiersV1(List.of(legacyName));
    }

    @Override
    public void createLegacyPermissionNameInMapper(@Nonnull String legacyName,
                                                      @Nonnull String nameV2,
                                                      @Nonnull String resourceTypeV2) {
        // All three values must be non-blank. The message shows the values exactly as received.
        if (StringUtils.isBlank(legacyName) || StringUtils.isBlank(nameV2) || StringUtils.isBlank(resourceTypeV2)) {
            throw new BadRequestException("Permission legacy name %s, new name %s and resource type %s cannot be null".formatted(legacyName, nameV2, resourceTypeV2));
        }

        // A legacy name generated from the v2 name needs no mapping
        if (isGeneratedV1PermName(legacyName, nameV2)) {
            log.debug("Attempted to map a generated name {} for permission {}, skipping", legacyName, nameV2);
            return;
        }
        // The entry is stored as a one-element list. Nothing here looks for an existing entry with
        // the same legacy name; addResourceAndMapToLegacyPermission checks that before calling.
        PermissionNameMapper mapper = PermissionNameMapper.builder()
                .nameIdentifierV1(legacyName)
                .nameV2(nameV2)
                .resourceTypeV2(resourceTypeV2)
                .build();
        permissionsLegacinatorStorage.create(List.of(mapper));
        log.debug("Mapped legacy name '{}' to permission name '{}' and type '{}'", legacyName, nameV2, resourceTypeV2);
    }

    // Blank input is rejected. Returns true when v2Name is one of the candidates that
    // extractPossiblePermissionV2Names derives. A legacy name that does not end in a known
    // resource type key yields no candidates, and so false.
    protected boolean isGeneratedV1PermName(String legacyName, String v2Name) {
        if (StringUtils.isBlank(legacyName) || StringUtils.isBlank(v2Name)) {
            throw new BadRequestException("Legacy name '%s' and permission name '%s' can not be empty".formatted(legacyName, v2Name));
        }
        Set<String> possibleNames = extractPossiblePermissionV2Names(legacyName);
        return possibleNames.contains(v2Name);
    }

    @Nonnull
    @Override
    @Transactional
    public List<Permission> createPermissions(List<Permission> permissions) {
        // The plain overload treats the request as a current-model request, not a legacy one.
        return createPermissions(permissions, false);
    }

    private void createPermissionsWithRelatedEntities(List<Permission> permissions) throws SQLException {
        // Used by the backup imports, which always create current-model requests.
        createPermissionsWithRelatedEntities(permissions, false);
    }

    private void createPermissionsWithRelatedEntities(List<Permission> permissions, boolean isLegacyRequest) throws SQLException {
        // Each permission gets a fresh id before any row is written. The Pair carries that id to
        // the permission, target and action rows, so all three refer to it.
        List<Pair<Permission, Long>> permissionsWithIds = permissions.stream()
                .map(perm -> Pair.of(perm, nextPermissionId()))
                .toList();
        permissionsDao.createPermissions(permissionsWithIds.stream()
                .map(perm -> permissionToDbPermission(perm.getKey(), perm.getValue()))
                .toList());

        // Target rows are written before any member name is resolved. An unknown user or group in
        // the actions fails the call after the permission and target rows were inserted, so
        // whether those rows remain depends on the surrounding transaction.
        permissionsTargetsDao.createTargets(permissionsWithIds.stream()
                .flatMap(perm -> targetToDbTarget(perm.getKey(), perm.getValue(), isLegacyRequest).stream())
                .toList());

        // Member names are collected across every resource of every permission, so each repository
        // is queried once for the whole batch.
        var involveUsersMap = getInvolvedUsersMap(permissions.stream()
                .flatMap(p -> p.getResources().values().stream()).toList());
        var involveGroupsMap = getInvolvedGroupsMap(
                permissions.stream()
                        .flatMap(p -> p.getResources().values().stream()).toList());
        List<DbPermissionAction> actions = new ArrayList<>();
        for (Pair<Permission, Long> perm : permissionsWithIds) {
            actions.addAll(
                    actionToDbAction(perm.getKey(), perm.getValue(), involveUsersMap, involveGroupsMap)
            );
        }
        // All action rows of the batch are inserted in one call, after every permission has its
        // rows mapped.
        permissionsActionsDao.createActions(actions);

        // DB operations are done now we can invalidate cache and update the value it's safe to use.
        // No risk of concurrency at this point.
        markPermissionsUpdate();
        invalidateCacheAndPublish();
    }

    @Nonnull
    private Map<String, Long> getInvolvedGroupsMap(List<Resource> resources) {
        Set<String> involveGroupsNames = getInvolveGroupNames(resources);
        return getGroupIdsByNames(involveGroupsNames);
    }

    @Nonnull
    private Map<String, Long> getInvolvedUsersMap(List<Resource> resources) {
        // Usernames from the user action maps of every resource are resolved strictly: a user with
        // an empty id raises UserNotFoundException. getInvolvedGroupsMap follows the same rule for
        // groups.
        Set<String> involveUserNames = getInvolveUsernames(resources);
        return getUserIdsByNames(involveUserNames);
    }

    @Nonnull
    private Map<String, Long> getUserIdsByNames(Set<String> usernames) {
        // Usernames are lowercased before the lookup, so callers read the result with a lowercased
        // key, as getUserManagePermissionIds does with username.toLowerCase(). Names that differ
        // only in case merge into one query entry.
        Set<String> lowUsernames = usernames.stream()
                .map(String::toLowerCase).collect(Collectors.toSet());
        // An entry whose Optional is empty raises UserNotFoundException naming the key. Names the
        // repository leaves out of its result map produce no entry and no error.
        return userCachingRepo.getUserIdsByNames(lowUsernames).entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey,
                        x -> x.getValue().orElseThrow(() -> new UserNotFoundException("Username '" +
                                x.getKey() + NOT_FOUND_IN_CACHE)))
        );
    }

    // Lenient version of getUserIdsByNames. It lowercases the same way, but names without an id
    // are dropped instead of raising, so the result may have fewer entries than the input.
    @Nonnull
    private Map<String, Long> getUserIdsByNamesDontThrow(Collection<String> usernames) {
        Set<String> lowUsernames = usernames.stream()
                .map(String::toLowerCase).collect(Collectors.toSet());
        return userCachingRepo.getUserIdsByNames(lowUsernames).entrySet().stream()
                .filter(entry -> entry.getValue().isPresent())
                .collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().get()));
    }

    // Group names are looked up exactly as given, without lowercasing. An empty Optional raises
    // GroupNotFoundException.
    @Nonnull
    private Map<String, Long> getGroupIdsByNames(Set<String> groupNames) {
        return groupCachingRepo.getGroupIdsByNames(groupNames).entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey,
                        x -> x.getValue().orElseThrow(() -> new GroupNotFoundException("Group name '" +
                                x.getKey() + "' not found while it's in the permission")))
        );
    }

    // Lenient group lookup: unresolved names are left out of the result.
    @Nonnull
    private Map<String, Long> getGroupIdsByNamesDontThrow(Set<String> groupNames) {
        return groupCachingRepo.getGroupIdsByNames(groupNames).entrySet().stream()
                .filter(entry -> entry.getValue().isPresent())
                .collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().get()));
    }

    // Reverse lookup used while reading action rows. Each id must resolve to a name, or
    // UserNotFoundException is raised, so an action row naming a user the repository cannot
    // resolve fails the whole read. getGroupNamesByIds applies the same rule to groups.
    @Nonnull
    private Map<Long, String> getUsernamesByIds(Set<Long> ids) {
        return userCachingRepo.getUsernamesByIds(ids).entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey,
                        x -> x.getValue().orElseThrow(() -> new UserNotFoundException("User id '" +
                                x.getKey() + NOT_FOUND_IN_CACHE)))
        );
    }

    @Nonnull
    private Map<Long, String> getGroupNamesByIds(Set<Long> ids) {
        return groupCachingRepo.getGroupNamesByIds(ids).entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey,
                        x -> x.getValue().orElseThrow(() -> new GroupNotFoundException("Group id '" +
                                x.getKey() + "' not found while it's in the permission")))
        );
    }

    // Takes the keys of each resource's user action map, which are the names of the users holding
    // actions there. Names repeated across resources merge in the set.
    private Set<String> getInvolveUsernames(List<Resource> resources) {
        return resources.stream()
                .flatMap(resource -> resource.getActions().getUsers().keySet().stream())
                .collect(Collectors.toSet());
    }

    private Set<String> getInvolveGroupNames(List<Resource> resources) {
        return resources.stream()
                .flatMap(resource -> resource.getActions().getGroups().keySet().stream())
                .collect(Collectors.toSet());
    }

    // Allocates from the sequence named "permissions", the same string returned as the backup key.
    private long nextPermissionId() {
        return idGenerator.nextId(PERMISSIONS);
    }

    @Nonnull
    @Override
    public List<Permission> findAllPermissions() {
        try {
            // PreFindAllQuery is published before the three full-table reads, so listeners receive
            // it ahead of the queries.
            publisher.publishEvent(new PreFindAllQuery());
            // All permission, action and target rows are read in three queries and joined in
            // memory by dbPermissionsToPermissions.
            List<DbPermissionV2> permissions = permissionsDao.getAll();
            List<DbPermissionAction> permissionsActions = permissionsActionsDao.getAll();
            List<DbPermissionTarget> permissionsTargets = permissionsTargetsDao.getAll();
            return dbPermissionsToPermissions(permissions, permissionsTargets, permissionsActions);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not get all permissions, exception message: " + e.getMessage(), e);
        }
    }

    @Nonnull
    @Override
    public List<org.jalrenor.access.server.model.Permission> findAllLegacyPermissions() {
        List<Permission> allPermissions = findAllPermissions();
        // Every mapper entry is loaded and applied. Any split with an entry for its current name
        // and resource type is renamed to the stored legacy identifier.
        List<PermissionNameMapper> allMappers = permissionsLegacinatorStorage.getAll();

        return getLegacyPermissionsWithOriginalNameByMappers(allPermissions, allMappers);
    }

    // Converts each permission into its legacy splits. A split is renamed only when the mapper
    // index has an entry for the permission's name and the split's resource type. Example:
    // permission p with resources of types A and B and a single entry (p, A) -> "old-p" gives an A
    // split named old-p and a B split that keeps its generated name.
    private List<org.jalrenor.access.server.model.Permission> getLegacyPermissionsWithOriginalNameByMappers(List<Permission> allPermissions,
                                                                                  List<PermissionNameMapper> allMappers) {
        Map<String, Map<String, DbPermissionNameMapper>> allMappersByV2NameAndResourceType =
                permissionsLegacinatorStorage.initMappersByV2NameAndResourceType(allMappers);

        List<org.jalrenor.access.server.model.Permission> legacyPermissions = new ArrayList<>();
        for (Permission perm : allPermissions) {
            var legacyPerms = permissionConverter.toLegacy(perm);
            // The index is keyed first by current name, then by resource type. No entry for the
            // name means no split of this permission is renamed.
            var v2NameFound = allMappersByV2NameAndResourceType.get(perm.getName());
            // In case no mapper found we should keep the new naming system
            if (v2NameFound == null) {
                legacyPermissions.addAll(legacyPerms);
            } else {
                for (var legacyPerm : legacyPerms) {
                    Optional<DbPermissionNameMapper> foundNameMapper =
                            getDbPermissionNameMapperByResourceType(v2NameFound, legacyPerm.getResourceType());
                    if (foundNameMapper.isEmpty()) {
                        legacyPermissions.add(legacyPerm);
                    } else {
                        legacyPermissions.add(
                                PermissionImpl
                                        .buildFrom(legacyPerm)
                                        .name(foundNameMapper.get().getNameIdentifierV1())
                                        .build());
                    }
                }
            }
        }
        return legacyPermissions;
    }

    // Empty when the converter has no current-model type for the legacy type. Also empty when the
    // name has no entry for that type, because Optional.map turns the null from Map.get into an
    // empty Optional.
    private Optional<DbPermissionNameMapper> getDbPermissionNameMapperByResourceType(Map<String, DbPermissionNameMapper> v2NameFound,
                                                                                       ResourceType resourceType) {
        Optional<String> v2ResourceType = permissionConverter.resourceTypeFromLegacy(resourceType);
        return v2ResourceType.map(v2NameFound::get);
    }

    @Nonnull
    @Override
    public Optional<Long> findPermIdByPermName(String permName) {
        // The name is trimmed before lookup. A null name throws NullPointerException outside the
        // try block, so it is not wrapped.
        String permNameTrimmed = permName.trim();
        try {
            Optional<DbPermissionV2> foundPermission = permissionsDao.findPermissionByName(permNameTrimmed);
            if (foundPermission.isEmpty()) {
                return Optional.empty();
            } else {
                return foundPermission.map(DbPermissionV2::getId);
            }
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permission name [" +
                    permNameTrimmed + "]" + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Nonnull
    @Override
    public Optional<Permission> findByLegacyName(String legacyName) {
        // A mapper entry takes precedence. If several match, only the first entry's current name
        // is looked up, and a missing permission for that name returns empty without trying the
        // generated-name route.
        List<PermissionNameMapper> mappers = permissionsLegacinatorStorage.findByNameIdentifiersV1(Collections.singleton(legacyName));
        if (!mappers.isEmpty()) {
            log.debug("Found with mapper, permission name - {}", mappers.get(0).getNameV2());
            return findPermissionByName(mappers.get(0).getNameV2());
        }
        // With no mapper entry, candidate current names are derived from the legacy name and
        // loaded. A candidate is kept only if the converter regenerates exactly this legacy name
        // for it. Example: "dev_K" with key K gives candidate "dev", which is returned only if
        // converting dev produces a split named "dev_K".
        Set<String> names = extractPossiblePermissionV2Names(legacyName);
        List<Permission> filteredPermission = findPermissionsByNames(names).stream()
                .filter(p -> legacyNameInPermission(legacyName, p))
                .toList();
        // More than one match raises IllegalStateException rather than choosing one.
        if (filteredPermission.size() > 1) {
            throw new IllegalStateException("Found %d legacy permission for %s, expecting 1".formatted(filteredPermission.size(),
                    legacyName));
        }
        return filteredPermission.stream().findFirst();
    }

    private boolean legacyNameInPermission(String legacyName, Permission p) {
        return permissionConverter.toLegacy(p).stream()
                .anyMatch(lp -> lp.getName().equals(legacyName));
    }

    @Nonnull
    @Override
    public Optional<Permission> findPermissionByName(@Nonnull String permName) {
        // The name is trimmed, and the full permission is built with per-permission lookups. An
        // absent name returns empty without further queries.
        String permNameTrimmed = permName.trim();
        try {
            return permissionsDao.findPermissionByName(permNameTrimmed)
                    .map(this::fetchEntitiesAndDbPermissionToPermission);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find permissions by name " +
                    permNameTrimmed + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public List<String> findAllNames(int limit, String cursor) {
        // limit and cursor reach the DAO unchanged; this layer only wraps SQL failures.
        try {
            return permissionsDao.findAllNames(limit, cursor);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permissions' names", e);
        }
    }

    @Override
    public List<Permission> findPermissionsByNames(Set<String> names) {
        try {
            // An empty name set returns without a query.
            if (names.isEmpty()) {
                return Collections.emptyList();
            }
            // Each found row is completed separately through
            // fetchEntitiesAndDbPermissionToPermission, so the cost grows with the number of
            // matches.
            return permissionsDao.findPermissionsByNames(names)
                    .stream()
                    .map(this::fetchEntitiesAndDbPermissionToPermission)
                    .toList();
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not find permissions by names: {}", names);
            throw new AccessStorageException("Could not find permissions by names, exception message: " + e.getMessage(), e);
        }
    }

    @Override
    public List<org.jalrenor.access.server.model.Permission> findLegacyPermissionsByDisplayNameAndResourceTypes(String displayName, Collection<ResourceType> resourceTypes) {
        // The display name is used as the current permission name, and no match gives an empty
        // list. The mapper entries for that one name rename the splits, and only splits whose
        // legacy resource type is in resourceTypes are kept.
        Optional<Permission> permission = findPermissionByName(displayName);
        if (permission.isEmpty()) {
            return Collections.emptyList();
        }
        List<PermissionNameMapper> mappers = getPermissionMappers(Collections.singletonList(permission.get()));

        return getLegacyPermissionsWithOriginalNameByMappers(List.of(permission.get()), mappers).stream()
                .filter(perm -> resourceTypes.contains(perm.getResourceType())).toList();
    }

    @Override
    public Optional<org.jalrenor.access.server.model.Permission> findLegacyPermissionByNameAndResourceType(String name, ResourceType resourceType) {
        Optional<Permission> permission = findPermissionByName(name);
        if (permission.isEmpty()) {
            return Optional.empty();
        }
        List<PermissionNameMapper> mappers = getPermissionMappers(Collections.singletonList(permission.get()));
        List<org.jalrenor.access.server.model.Permission> legacyPermissions =
                getLegacyPermissionsWithOriginalNameByMappers(List.of(permission.get()), mappers).stream()
                        .filter(perm -> perm.getResourceType().equals(resourceType)).toList();
        // When more than one split of the requested resource type comes back, a warning is logged
        // and the first one, in the converter's order, is returned.
        if (legacyPermissions.size() > 1) {
            log.warn("Permission was changed by a combination of new and legacy Permissions APIs calls, which caused the " +
                    "legacy permission resource to split. Notice that the display name was changed as well." +
                    "To get all relevant permissions use legacy REST API 'GET' by resourceType, and choose permissions with " +
                    "display names that start with the requested display name");
        }

        return legacyPermissions.stream().findFirst();

    }

    @Nonnull
    @Override
    public Optional<Resource> findResourceByPermissionNameAndResourceType(@Nonnull String name,
                                                                          @Nonnull String resourceType) {
        // Both name and resource type are trimmed. The resource is read from the permission's
        // resource map by the trimmed type, and a missing key gives an empty Optional.
        String permNameTrimmed = name.trim();
        String resourceTypeTrimmed = resourceType.trim();
        try {
            Optional<Permission> permission = permissionsDao.findPermissionByName(permNameTrimmed)
                    .map(this::fetchEntitiesAndDbPermissionToPermission);
            if (permission.isEmpty()) {
                log.debug("Permission {} not found", name);
                return Optional.empty();
            }
            return Optional.ofNullable(permission.get().getResources().get(resourceTypeTrimmed));
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find permission resource by permission name " +
                    permNameTrimmed + " and resource type " + resourceTypeTrimmed + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public Map<String, String> findOriginalLegacyNamesAndResourceTypesByV2Name(String name) {
        return permissionsLegacinatorStorage.findByNamesV2(Collections.singleton(name)).stream()
                .collect(Collectors.toMap(PermissionNameMapper::getResourceTypeV2, PermissionNameMapper::getNameIdentifierV1));
    }

    @Override
    @Transactional
    public void addResourceAndMapToLegacyPermission(@Nonnull String v2Name,
                                                    @Nonnull String legacyName,
                                                    Resource resource,
                                                    String loggedInName, boolean sourcedByFederation,
                                                    Long modifiedTime) {
        // Both uniqueness checks run before any write. The current name must not already have a
        // legacy mapping for this resource type, and the legacy name must not already be mapped.
        // Then the mapper entry and the resource are written in one transaction, the resource as a
        // legacy request. If the legacy name is the one the current name would generate, only the
        // mapper write is skipped.
        this.getOriginalLegacyName(v2Name, resource.getResourceType()).ifPresent(mapper -> {
            throw new AlreadyExistsException("Permission '" + v2Name + "' with resource type " + resource + " already exists in mapper");
        });
        this.getDbPermissionMappersByNameV1Identifier(legacyName).ifPresent(mapper -> {
            throw new AlreadyExistsException("Legacy permission '" + legacyName + "' already exists in mapper");
        });
        this.createLegacyPermissionNameInMapper(legacyName, v2Name, resource.getResourceType());
        this.addResourcesToPermission(v2Name, Collections.singleton(resource), loggedInName, sourcedByFederation, true, modifiedTime);
    }

    @Override
    @Transactional
    public void addResourcesToPermission(@Nonnull String permName,
                                         Collection<Resource> resources,
                                         String loggedInName, boolean sourcedByFederation, boolean isLegacyRequest,
                                         Long modifiedTime) {
        // Checks run in this order: the permission must exist (PermissionNotFoundException), the
        // collection must not be empty (BadRequestException), and none of the resource types may
        // already have targets or actions (AlreadyExistsException). Rows are written only after
        // all three pass.
        String permNameTrimmed = permName.trim();
        try {
            Optional<DbPermissionV2> permission = permissionsDao.findPermissionByName(permNameTrimmed);
            if (permission.isEmpty()) {
                throw new PermissionNotFoundException("Could not find permission " + permNameTrimmed);
            }
            if (resources.isEmpty()) {
                throw new BadRequestException("No resources to add to permission " + permName);
            }
            List<String> resourceTypes = resources.stream().map(Resource::getResourceType).toList();

            DbPermissionV2 dbPermission = permission.get();
            long permId = dbPermission.getId();
            validatedResourcesDoesntExistForPermission(permId, permNameTrimmed, resourceTypes);
            // A non-null modifiedTime replaces the current time as the permission's modified
            // value.
            long time = ClockUtils.epochMillis();
            if (modifiedTime != null) {
                time = modifiedTime;
            }

            createResourcesActionsAndTargets(permId, resources, isLegacyRequest);

            // A federation-sourced change is credited to the fixed author FEDERATION instead of
            // loggedInName.
            dbPermission = sourcedByFederation ?
                    dbPermission.toBuilder().modifiedBy("FEDERATION").modified(time).build() :
                    dbPermission.toBuilder().modifiedBy(loggedInName).modified(time).build();
            // null is passed as the optimistic-lock value, and the returned row count is not
            // checked here, unlike in updatePermissionActions.
            permissionsDao.updatePermission(dbPermission, null);

            markPermissionsUpdate();
            invalidateCacheAndPublish();


        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not add resource to permission" + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    // Member names of all added resources are resolved strictly before any insert, so an unknown
    // user or group stops the call before any action or target row is written. Action rows are
    // inserted before target rows.
    private void createResourcesActionsAndTargets(long permId, Collection<Resource> resources, boolean isLegacyRequest) throws SQLException {
        var involveUsersMap = getInvolvedUsersMap(resources.stream().toList());
        var involveGroupsMap = getInvolvedGroupsMap(resources.stream().toList());

        permissionsActionsDao.createActions(permissionActionMapper.resourcesToDbPermissionActions(permId,
                resources, involveUsersMap, involveGroupsMap));

        permissionsTargetsDao.createTargets(permissionTargetMapper.resourcesToDbPermissionTargets(resources, permId, isLegacyRequest));
    }

    // Rejects the addition if a requested resource type appears on the permission's target rows or
    // on its action rows. Both are checked because a type can have targets without actions or the
    // reverse. Example: existing targets of type A and a request for A and B raise
    // AlreadyExistsException listing [A].
    private void validatedResourcesDoesntExistForPermission(long permId, String permName, List<String> resourceTypes) throws SQLException {
        Map<Long, List<DbPermissionTarget>> targets = permissionsTargetsDao.getAllByPermissionIds(Collections.singleton(permId));
        // getAllByPermissionIds may leave out an id with no targets; CollectionUtils.isNotEmpty
        // treats the resulting null as empty.
        List<DbPermissionTarget> dbPermissionTargets = targets.get(permId);
        if (CollectionUtils.isNotEmpty(dbPermissionTargets) &&
                dbPermissionTargets.stream().map(DbPermissionTarget::getResourceType).anyMatch(resourceTypes::contains)) {
            List<String> existingResourceTypes = dbPermissionTargets.stream().map(DbPermissionTarget::getResourceType)
                    .filter(resourceTypes::contains).toList();
            throw new AlreadyExistsException("Permission " + permName + " already contains " + existingResourceTypes.size() +
                    "existing resources " + existingResourceTypes + ". Cant add resources to the permission");
        }
        List<String> existingActionsResourceTypes = permissionsActionsDao.getPermissionActionsByPermissionId(permId).stream()
                .map(DbPermissionAction::getResourceType)
                .filter(resourceTypes::contains)
                .toList();
        if (!existingActionsResourceTypes.isEmpty()) {
            throw new AlreadyExistsException("Permission " + permName + " already contains " + existingActionsResourceTypes.size() +
                    "existing resources: " + existingActionsResourceTypes + ". Cant add resources to the permission");
        }
    }

    /**
     * Generate multiple possible V2 permission names from a single legacy name
     */
    private Set<String> extractPossiblePermissionV2Names(@Nonnull String legacyName) {
        // First step: remove a known resource type key and the character before it from the end. A
        // name ending in no key gives no candidates.
        Optional<String> nameCandidate = getNameCandidateWithoutResourceType(legacyName);
        if (nameCandidate.isEmpty()) {
            log.debug("Legacy permission name invalid {}. Expected last part of the name to be a valid resource type", legacyName);
            return Set.of();
        }

        String nameCandidateWithoutResource = nameCandidate.get();
        // A name made only of a separator and a key, such as "_K", leaves an empty candidate,
        // which is rejected.
        if (StringUtils.isBlank(nameCandidateWithoutResource)) {
            log.debug("Legacy permission name invalid {}. Expect the beginning of the name to be non empty", legacyName);
            return Set.of();
        }

        // The candidate itself is always kept. If it splits on '_' into at least two parts and the
        // last part has exactly LEGACY_PERMISSION_SHA_LENGTH characters, the name without that
        // part is added too. Example: "team_0123456789ab" yields itself and "team", while
        // "team_01" yields only itself.
        String[] parts = Strings.split(nameCandidateWithoutResource, LEGACY_PERMISSION_NAME_SPLITTER);
        Set<String> names = new HashSet<>();
        names.add(nameCandidateWithoutResource);
        if (parts.length > 1 && parts[parts.length - 1].length() == LEGACY_PERMISSION_SHA_LENGTH) {
            // lastIndexOf cuts at the final underscore, so only the last part is dropped, even
            // when earlier parts have the same length.
            names.add(nameCandidateWithoutResource.substring(0, nameCandidateWithoutResource.lastIndexOf(LEGACY_PERMISSION_NAME_SPLITTER)));
        }
        return names;
    }

    private Optional<String> getNameCandidateWithoutResourceType(String legacyName) {
        for (String resourceType : legacyResourceTypes) {
            if (legacyName.endsWith(resourceType)) {
                // The extra 1 removes the character in front of the key. In a name built as
                // prefix, separator, key, that character is the separator. Example: "dev_K1" with
                // key "K1" keeps 6 - 1 - 2 = 3 characters, giving "dev".
                return Optional.of(legacyName.substring(0, legacyName.length() - 1 - resourceType.length()));
            }
        }
        return Optional.empty();
    }

    @Override
    public void deleteAllPermissions() {
        try {
            log.debug("delete all permissions");

            // Mapper entries, action rows and target rows are deleted before the permission rows
            // they refer to.
            permissionsLegacinatorStorage.deleteAll();
            permissionsActionsDao.deleteAll();
            permissionsTargetsDao.deleteAll();
            permissionsDao.deleteAllPermissions();

            // DB operations are done now we can invalidate cache and update the value it's safe to use.
            // No risk of concurrency at this point.
            markPermissionsUpdate();
            invalidateCacheAndPublish();

        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete all permissions, exception message: " + e.getMessage(), e);
        }
    }

    private List<Permission> doDeletePermissionsByNames(Set<String> names) {
        try {
            // A null or empty set returns an empty list without touching the store or the
            // last-updated time.
            if (names == null || names.isEmpty()) {
                return List.of();
            }
            List<DbPermissionV2> dbPermissions = permissionsDao.findPermissionsByNames(names);
            // The count check runs before anything is deleted. With names {a, b} and only a
            // stored, PermissionNotFoundException is raised and nothing is removed.
            assertPermissionsCount(names, dbPermissions.size());
            // Full permissions are built before deletion and returned, so the caller receives what
            // was removed.
            List<Permission> result = dbPermissions.stream()
                    .map(this::fetchEntitiesAndDbPermissionToPermission)
                    .toList();

            List<Long> ids = dbPermissions.stream()
                    .map(DbPermissionV2::getId)
                    .toList();
            // Action and target rows are deleted by id, then permission rows by name. The second
            // count check compares the permission rows deleted with the names requested.
            permissionsActionsDao.deleteAllPermissionActionsByPermIds(ids);
            permissionsTargetsDao.deleteByPermIds(ids);

            int count = permissionsDao.deletePermissionsByNames(names);
            assertPermissionsCount(names, count);

            // DB operations are done now we can invalidate cache and update the value it's safe to use.
            // No risk of concurrency at this point.
            markPermissionsUpdate();
            invalidateCacheAndPublish();
            return result;
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not delete permissions by names: {}", names);
            throw new AccessStorageException("Could not delete permissions by names, exception message: " + e.getMessage(), e);
        }
    }

    @Override
    public List<Permission> deletePermissionsByNames(Set<String> names) {
        return doDeletePermissionsByNames(names);
    }

    // Compares a row count with the size of the requested name set. A mismatch raises
    // PermissionNotFoundException with both numbers in the message.
    private static void assertPermissionsCount(Set<String> names, int count) {
        if (count != names.size()) {
            log.debug("expected deleted names: {}", names);
            throw new PermissionNotFoundException("failed to delete permissions by names, expected: " + names.size()
                    + " to be deleted but only " + count + " found");
        }
    }

    @Override
    @Transactional
    public boolean deletePermissionByName(@Nonnull String permName) {
        try {
            log.debug("Deleting permission {}", permName);
            // The name is used untrimmed here, unlike in the finder methods. A missing permission
            // returns false and marks no update.
            Optional<DbPermissionV2> permissionsById = permissionsDao.findPermissionByName(permName);
            if (permissionsById.isEmpty()) {
                log.debug("Permission {} not found in db", permName);
                return false;
            } else {
                DbPermissionV2 foundPermission = permissionsById.get();
                log.debug("Delete permissions. Found by name {} and id {}", foundPermission.getName(), foundPermission.getId());
                // removePermission reports success when any of its three deletes removed a row.
                // Zero rows overall raises AccessStorageException.
                boolean success = removePermission(foundPermission.getId());
                if (!success) {
                    throw new AccessStorageException("Could not delete permission by name " + permName);
                }
                // DB operations are done now we can invalidate cache and update the value it's safe to use.
                // No risk of concurrency at this point.
                markPermissionsUpdate();
                invalidateCacheAndPublish();
                return true;
            }
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete permission by name " + permName + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    @Transactional
    public boolean deleteResourceType(String name, String resourceType) {
        try {
            // The permission is found by the untrimmed name.
            Optional<Long> id = permissionsDao.findPermissionByName(name).map(DbPermissionV2::getId);
            if (id.isEmpty()) {
                log.debug("Permission resource type not found in db. Name {} and resource {}", name, resourceType);
                return false;
            } else {
                log.debug("Delete permissions resource type. Name {} and id {} resource {}", name, id.get(), resourceType);
                // Targets and actions of the resource type are removed separately, and the
                // permission row stays. The result is true when either delete removed a row. The
                // update is marked and published whenever the permission exists, even if nothing
                // was removed.
                boolean resourcesDeleted = permissionsTargetsDao.deleteByPermIdAndResourceType(id.get(), resourceType) > 0;
                boolean actionsDeleted = permissionsActionsDao.deleteAllPermissionActionsByPermIdAndResourceType(id.get(), resourceType) > 0;

                // DB operations are done now we can invalidate cache and update the value it's safe to use.
                // No risk of concurrency at this point.
                markPermissionsUpdate();
                invalidateCacheAndPublish();
                return resourcesDeleted || actionsDeleted;
            }
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete permission '" + name + "' resource type '" + resourceType + "'" + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    // Deletes target, action and permission rows in that order and adds up their counts. Any
    // positive total counts as success, so a permission with no targets or actions still succeeds
    // through its own row.
    private boolean removePermission(long id) {
        try {
            log.debug("Remove permission id {}", id);
            return permissionsTargetsDao.deleteByPermId(id) +
                    permissionsActionsDao.deleteByPermId(id) +
                    permissionsDao.deletePermissionById(id)
                    > 0;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete permission by id " + id + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public long getLastUpdated() {
        // Reads the cached timestamp. An empty value falls back to the class-initialization time.
        return lastUpdatedMtCache.value(LAST_UPDATED_KEY).orElse(LAST_UPDATED_DEFAULT_VAL);
    }

    @Override
    public void invalidateCache() {
        // Only a non-distributed cache gets a fresh timestamp here; with a distributed cache the
        // stored time is left as it is.
        if (!lastUpdatedMtCache.isDistributedCache()) {
            markPermissionsUpdate();
        }
    }

    @Nonnull
    @Override
    public List<org.jalrenor.access.server.model.Permission> findLegacyPermissionsByLegacyNames(@Nonnull Set<String> names) {
        // Names with a mapper entry are resolved through findLegacyPermissionsByPermissionMappers.
        // The other names go through candidate-name extraction below.
        List<PermissionNameMapper> mappers = permissionsLegacinatorStorage.findByNameIdentifiersV1(names);

        List<org.jalrenor.access.server.model.Permission> legacyPermissionsByPermissionMappers = List.of();
        if (!mappers.isEmpty()) {
            legacyPermissionsByPermissionMappers = findLegacyPermissionsByPermissionMappers(mappers);
            log.debug("found {} legacy permissions in mapper table with names: {}",
                    legacyPermissionsByPermissionMappers.size(),
                    legacyPermissionsByPermissionMappers.stream().map(org.jalrenor.access.server.model.Permission::getName).collect(Collectors.toSet()));
        }

        List<String> nameIdentifiersV1 = mappers.stream().map(PermissionNameMapper::getNameIdentifierV1).toList();
        // Only names without a mapper entry are expanded into candidates. Names that yield no
        // candidates, such as ones not ending in a resource type key, add nothing.
        Set<String> extractedNames = names.stream()
                .filter(name -> !nameIdentifiersV1.contains(name))
                .flatMap(name -> extractPossiblePermissionV2Names(name).stream())
                .collect(Collectors.toSet());
        if (extractedNames.isEmpty()) {
            return legacyPermissionsByPermissionMappers;
        }

        log.debug("nameIdentifiersV1 {} extractedNames {} ", nameIdentifiersV1, extractedNames);
        List<Permission> permissions = findPermissionsByNames(extractedNames);
        if (permissions.isEmpty()) {
            log.debug("Legacy permission {} not found. Searched according to names: {}", names, extractedNames);
            return legacyPermissionsByPermissionMappers;
        }

        if (log.isDebugEnabled()) {
            log.debug("found {} permissions that were not in mapper: {}. permissions {}", permissions.size(),
                    permissions.stream().map(Permission::getName).collect(Collectors.toSet()),
                    permissions);
        }
        // A converted split is kept only if its generated legacy name is one of the requested
        // names, because a candidate permission also produces splits for other resource types.
        List<org.jalrenor.access.server.model.Permission> convertedPermissions = permissions.stream()
                .flatMap(permission -> permissionConverter.toLegacy(permission).stream())
                .filter(permission -> names.contains(permission.getName())).toList();
        // ListUtils.union concatenates the two lists, generated-name results first, without
        // removing duplicates.
        return ListUtils.union(convertedPermissions, legacyPermissionsByPermissionMappers);
    }

    @Nonnull
    @Override
    public List<Permission> getUserManagePermissions(@Nonnull String username) {
        try {
            // The user is resolved strictly, so an unknown user raises UserNotFoundException. The
            // permissions where the user or one of the user's stored groups holds MANAGE are then
            // loaded in one batch.
            Set<Long> permissionsIds = getUserManagePermissionIds(username);
            return getPermissionsByPermissionIds(permissionsIds);
        } catch (SQLException | AccessStorageException e) {
            // An AccessStorageException from the id step is wrapped again with this method's
            // message.
            throw new AccessStorageException("Could not fetch permissions for user, exception message: " + e.getMessage(), e);
        }
    }

    @Nonnull
    private Set<Long> getUserManagePermissionIds(String username) {
        Map<String, Long> userIdByName = getUserIdsByNames(Set.of(username));
        Long userId = userIdByName.get(username.toLowerCase());
        try {
            // Direct grants: the user's own action rows whose mask includes MANAGE.
            Set<Long> permissionsIds = permissionsActionsDao.getPermissionActionsByUserId(userId).stream()
                    .filter(this::hasManageAction)
                    .map(DbPermissionAction::getPermId)
                    .collect(Collectors.toSet());
            // Grants through groups use only the stored user-group associations.
            final Set<Long> userGroupIds = usersGroupsDao.getAssociationsByUserId(userId).stream()
                    .map(DbUserGroup::getGroupId)
                    .collect(Collectors.toSet());

            permissionsIds.addAll(permissionsActionsDao.getPermissionActionsByGroupIds(userGroupIds).stream()
                    .filter(this::hasManageAction)
                    .map(DbPermissionAction::getPermId)
                    .toList()
            );
            return permissionsIds;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch user manage permission ids, exception message: " + e.getMessage(), e);
        }
    }

    @Override
    public List<Permission> findUserManagePermissions(String username, String pattern,
                                                      boolean descendingOrder, String cursor, int limit) {
        try {
            Set<Long> permIds = getUserManagePermissionIds(username);
            // An empty id set would mean "no id filter" to the pattern query.
            if (permIds.isEmpty()) {
                return Collections.emptyList();
            }
            return findPermissionsByNamePattern(pattern, descendingOrder, cursor, limit, permIds);
        } catch (AccessStorageException e) {
            // Only AccessStorageException becomes an empty list with an error log, so for that
            // case the caller sees the same result as for a user with nothing to manage.
            log.error("Could not find user {} manage permissions. error: ", username, e);
            return Collections.emptyList();
        }
    }

    @Nonnull
    @Override
    public List<org.jalrenor.access.server.model.Permission> getUserManageLegacyPermissions(@Nonnull String username) {
        log.debug("getUserManageLegacyPermissions for {}", username);
        // Lenient lookup, so an unknown user gives an empty list instead of an exception.
        Map<String, Long> userIdByName = getUserIdsByNamesDontThrow(Set.of(username));
        Long userId = userIdByName.get(username.toLowerCase());
        if (userId == null) {
            log.debug("getUserManageLegacyPermissions userId is null");
            return Collections.emptyList();
        }
        try {
            final Set<Long> userGroupIds = usersGroupsDao.getAssociationsByUserId(userId).stream()
                    .map(DbUserGroup::getGroupId).collect(Collectors.toSet());

            // The ids of the user's groups are turned back into names, strictly, because legacy
            // actions name their principals by name.
            Set<String> groupsNames = new HashSet<>(getGroupNamesByIds(userGroupIds).values());
            log.debug("getUserManageLegacyPermissions groupsNames: {}", groupsNames);

            List<Permission> userManagePermissions = getUserManagePermissions(username);
            if (log.isDebugEnabled()){
                log.debug("getUserManageLegacyPermissions userManagePermissions names: {}", userManagePermissions.stream().map(Permission::getName).toList());
            }
            List<PermissionNameMapper> mappers = getPermissionMappers(userManagePermissions);
            // After renaming through the mapper entries, a split is kept only if it grants MANAGE
            // to the lowercased username or one of the user's group names. The current permission
            // may grant MANAGE on a different resource type from a given split.
            List<org.jalrenor.access.server.model.Permission> permissionList = getLegacyPermissionsWithOriginalNameByMappers(userManagePermissions, mappers)
                    .stream()
                    .filter(permission -> legacyPermissionContainsMemberWithManageAction(Collections.singleton(username.toLowerCase()), groupsNames, permission))
                    .toList();
            log.debug("getUserManageLegacyPermissions found {} permissions", permissionList.size());
            return permissionList;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permissions for user, exception message: " + e.getMessage(), e);
        }
    }

    @Nonnull
    @Override
    public List<org.jalrenor.access.server.model.Permission> getGroupsManagePermissions(@Nonnull Collection<String> groups) {
        // Strict group lookup, so any unknown group raises GroupNotFoundException. An empty
        // collection gives an empty map and an empty result.
        Map<String, Long> groupIdsByNames = getGroupIdsByNames(new HashSet<>(groups));
        if (groupIdsByNames.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            Set<Long> permissionsIds = permissionsActionsDao.getPermissionActionsByGroupIds(new HashSet<>(groupIdsByNames.values())).stream()
                    .filter(this::hasManageAction)
                    .map(DbPermissionAction::getPermId)
                    .collect(Collectors.toSet());


            List<Permission> groupPermissions = getPermissionsByPermissionIds(permissionsIds);
            List<PermissionNameMapper> mappers = getPermissionMappers(groupPermissions);
            // Splits are checked against the group names as passed, with no user names.
            return getLegacyPermissionsWithOriginalNameByMappers(groupPermissions, mappers).stream()
                    .filter(permission -> legacyPermissionContainsMemberWithManageAction(Collections.emptySet(), groups, permission))
                    .toList();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permissions for groups, exception message: " + e.getMessage(), e);
        }
    }

    @Nonnull
    @Override
    public List<org.jalrenor.access.server.model.Permission> findLegacyPermissionsByUserNames(@Nonnull Set<String> usernames) {
        if (usernames.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            // Unknown usernames are dropped. A split is kept when one of its user actions names a
            // requested username; that comparison uses exact strings, while the id lookup
            // lowercases.
            Set<Long> userIds = new HashSet<>(getUserIdsByNamesDontThrow(usernames).values());
            var permIds = permissionsActionsDao.getPermissionActionsByUserIds(userIds).stream()
                    .map(DbPermissionAction::getPermId)
                    .collect(Collectors.toSet());
            List<Permission> permissions = getPermissionsByPermissionIds(permIds);
            List<PermissionNameMapper> mappers = getPermissionMappers(permissions);
            return getLegacyPermissionsWithOriginalNameByMappers(permissions, mappers).stream()
                    .filter(p -> permissionContainMembers(usernames, PermissionPrincipalType.USER, p)).toList();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permissions by user names, exception message: " + e.getMessage(), e);
        }
    }

    @Nonnull
    @Override
    public List<org.jalrenor.access.server.model.Permission> findLegacyPermissionsByGroupNames(@Nonnull Set<String> names) {
        if (names.isEmpty()) {
            return Collections.emptyList();
        }
        // findPermissionsByGroupNames supplies the candidates. Only legacy splits with a group
        // action naming a requested group are kept.
        List<Permission> permissions = findPermissionsByGroupNames(names);
        List<PermissionNameMapper> mappers = getPermissionMappers(permissions);
        return getLegacyPermissionsWithOriginalNameByMappers(permissions, mappers).stream()
                .filter(p -> permissionContainMembers(names, PermissionPrincipalType.GROUP, p)).toList();

    }

    @Override
    public List<Permission> findPermissionsByGroupNames(@Nonnull Set<String> names) {
        if (names.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            // Empty strings are removed and unknown groups skipped before the action rows are
            // read.
            Set<Long> groupIds = new HashSet<>(getGroupIdsByNamesDontThrow(
                    names.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet()))
                    .values());
            var permIds = permissionsActionsDao.getPermissionActionsByGroupIds(groupIds).stream()
                    .map(DbPermissionAction::getPermId)
                    .collect(Collectors.toSet());
            return getPermissionsByPermissionIds(permIds);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permissions by group names, exception message: " + e.getMessage(), e);
        }
    }

    @Override
    public List<Permission> findPermissionsByUsernames(@Nonnull Set<String> names) {
        if (names.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            // Unlike findPermissionsByGroupNames, users are resolved strictly here, so any unknown
            // username raises UserNotFoundException.
            Set<Long> userIds = new HashSet<>(getUserIdsByNames(names.stream()
                    .filter(StringUtils::isNotEmpty).collect(Collectors.toSet()))
                    .values());
            var permIds = permissionsActionsDao.getPermissionActionsByUserIds(userIds).stream()
                    .map(DbPermissionAction::getPermId)
                    .collect(Collectors.toSet());
            return getPermissionsByPermissionIds(permIds);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permissions by usernames, exception message: " + e.getMessage(), e);
        }
    }

    @Override
    public List<Permission> findPermissionsByNamePattern(
            String pattern, boolean descendingOrder, String cursor, int limit) {
        // Passes null for the id set. Pattern, order, cursor and limit reach the DAO unchanged.
        return findPermissionsByNamePattern(pattern, descendingOrder, cursor, limit, null);
    }

    @Override
    public List<Permission> findPermissionsByNamePattern(String pattern, boolean descendingOrder, String cursor, int limit, Set<Long> permIds) {
        try {
            // Paging, ordering and the optional id restriction are applied by the DAO. Each
            // returned row is then completed with its own action and target queries.
            return permissionsDao.findPermissionsByNamePattern(
                            pattern, descendingOrder, cursor, limit, permIds)
                    .stream()
                    .map(this::fetchEntitiesAndDbPermissionToPermission)
                    .toList();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permissions by substring, exception message: " + e.getMessage(), e);
        }
    }

    @Override
    public List<org.jalrenor.access.server.model.Permission> getAllLegacyPermissionByResourceType(@Nonnull String resourceType) {
        try {
            List<DbPermissionAction> actions = permissionsActionsDao.getPermissionActionsByResourceType(resourceType);
            List<DbPermissionTarget> targets = permissionsTargetsDao.getPermissionTargetsByResourceType(resourceType);
            // A permission qualifies if it has actions or targets of the type, so a permission
            // with only actions of that type is included too.
            Set<Long> permIds = Stream.concat(
                            actions.stream().map(DbPermissionAction::getPermId),
                            targets.stream().map(DbPermissionTarget::getPermId)
                    )
                    .collect(Collectors.toSet());
            List<DbPermissionV2> permissions = permissionsDao.findPermissionsByIds(permIds);
            // Mapper entries are fetched for all found names. dbPermissionsToPermissions receives
            // only the rows of this resource type, so each permission is built from that type's
            // rows alone.
            List<PermissionNameMapper> mappers = permissionsLegacinatorStorage.findByNamesV2(permissions.stream()
                    .map(DbPermissionV2::getName).toList());
            return getLegacyPermissionsWithOriginalNameByMappers(
                    dbPermissionsToPermissions(permissions, targets, actions),
                    mappers);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permissions by resource type, exception message: " + e.getMessage(), e);
        }
    }

    // Three batched queries for the whole id set (permissions, targets, actions), then the
    // in-memory join of dbPermissionsToPermissions. Ids with no permission row are dropped, even
    // if other rows refer to them.
    private List<Permission> getPermissionsByPermissionIds(Set<Long> permIds) throws SQLException {
        List<DbPermissionV2> dbPermissions = permissionsDao.findPermissionsByIds(permIds);
        var permissionsDbTargets = permissionsTargetsDao.getAllByPermissionIds(permIds).values().stream()
                .flatMap(Collection::stream).toList();
        var permissionsDbActions = permissionsActionsDao.getAllByPermissionIds(permIds).values().stream()
                .flatMap(Collection::stream).toList();
        return dbPermissionsToPermissions(dbPermissions, permissionsDbTargets, permissionsDbActions);
    }

    // Publishes a permissions-cache-invalidate sync change, stamped with the current time and a
    // fixed service id, then runs invalidateCache locally. Writers call markPermissionsUpdate just
    // before, so a non-distributed cache gets its time written twice in a row.
    private void invalidateCacheAndPublish() {
        publisher.publishEvent(new SyncChange(AccessSyncChangeType.permissionsCacheInvalidate,
                ClockUtils.epochMillis(), ServiceId.fromFormattedName("jfac@1")));
        invalidateCache();
    }

    // Writes the current time under the single key that getLastUpdated reads.
    private void markPermissionsUpdate() {
        lastUpdatedMtCache.put(LAST_UPDATED_KEY, ClockUtils.epochMillis());
    }

    // Tests the MANAGE bit of the stored action mask with a bitwise AND; other bits set alongside
    // it do not matter.
    private boolean hasManageAction(DbPermissionAction action) {
        return (action.getActions() & Action.MANAGE.getActionValue()) > 0;
    }


    // Checks each legacy action. Its principal must be one of the listed users or groups, compared
    // as exact strings, and its legacy action must be MANAGE.
    private boolean legacyPermissionContainsMemberWithManageAction(Collection<String> userNames,
                                                                   Collection<String> groupNames,
                                                                   org.jalrenor.access.server.model.Permission permission) {
        return permission.getActions().stream()
                .anyMatch(action -> {
                    boolean userExist = action.getPrincipalType().equals(PermissionPrincipalType.USER) &&
                            userNames.contains(action.getPrincipal());
                    boolean groupExist = action.getPrincipalType().equals(PermissionPrincipalType.GROUP) &&
                            groupNames.contains(action.getPrincipal());
                    boolean isManage = action.getAction().equals(org.jalrenor.access.common.Action.MANAGE);
                    return (userExist || groupExist) && isManage;
                });
    }

    // True when any action of the given principal type names one of the given names exactly. The
    // kind of action is not checked.
    private boolean permissionContainMembers(Collection<String> names, PermissionPrincipalType principalType,
                                             org.jalrenor.access.server.model.Permission permission) {
        return permission.getActions().stream()
                .anyMatch(action -> action.getPrincipalType().equals(principalType) &&
                        names.contains(action.getPrincipal()));
    }

    @Override
    @Transactional
    public void updatePermissionTargetsByResource(
            String permName,
            String resourceType,
            String loggedInName,
            Map<String, TargetPatterns> targetsToUpdate,
            Map<String, TargetPatterns> targetsToAdd,
            Map<String, TargetPatterns> targetsToRemove,
            boolean isLegacyRequest,
            Long modifiedTime) {
        try {
            // The permission is found by the name as given. A missing one raises
            // PermissionNotFoundException before anything is written.
            DbPermissionV2 dbPermission = permissionsDao.findPermissionByName(permName)
                    .orElseThrow(() -> new PermissionNotFoundException(COULD_NOT_FIND_PERMISSION_WITH_NAME + permName));

            // The author and timestamp are written before the target changes, and only when a
            // time is given.
            if (modifiedTime != null) {
                permissionsDao.setModified(dbPermission.getId(), loggedInName, modifiedTime);
            }

            // Remove merged targets
            HashMap<String, TargetPatterns> targetsToRemoveAndUpdate = new HashMap<>(targetsToRemove);
            // Targets are replaced by deleting and inserting: every target being removed or
            // updated is deleted first, then added and updated targets are inserted again.
            // Example: update {a}, add {b}, remove {c} deletes a and c, then inserts a and b.
            targetsToRemoveAndUpdate.putAll(targetsToUpdate);

            // An empty target name among the additions replaces the existing one
            boolean hasEmptyTargetToAdd = targetsToAdd.containsKey("");
            if (hasEmptyTargetToAdd) {
                targetsToRemoveAndUpdate.put("", targetsToAdd.get(""));
            }

            // The delete is limited to this permission and resource type, so targets with the same
            // names under other resource types stay.
            permissionsTargetsDao.deleteByPermIdResourceTypeAndNames(dbPermission.getId(),
                    resourceType,
                    targetsToRemoveAndUpdate.keySet()
            );

            // Add merged targets
            HashMap<String, TargetPatterns> targetsToAddAndUpdate = new HashMap<>(targetsToAdd);
            // For a key present in both the add and update maps, the update's patterns are the
            // ones inserted.
            targetsToAddAndUpdate.putAll(targetsToUpdate);
            permissionsTargetsDao.createTargets(
                    permissionTargetMapper.targetsToDbPermissionTargets(dbPermission.getId(),
                            resourceType,
                            targetsToAddAndUpdate,
                            isLegacyRequest
                    ));

            // The update is marked whether or not any target changed. modifiedTime only controls
            // the stamp on the permission row above.
            markPermissionsUpdate();
            invalidateCacheAndPublish();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not update permission targets with name " +
                    permName + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    @Transactional
    public void updatePermissionActions(String permName, String resourceType, String loggedInName,
                                        Map<String, Set<Action>> userActionsToUpdate, Map<String, Set<Action>> userActionsToAdd,
                                        Map<String, Set<Action>> userActionsToDelete, Map<String, Set<Action>> groupActionsToUpdate,
                                        Map<String, Set<Action>> groupActionsToAdd, Map<String, Set<Action>> groupActionsToDelete,
                                        long modified, Long dbModifiedForOptimisticLock) {
        try {
            DbPermissionV2 dbPermission = permissionsDao.findPermissionByName(permName)
                    .orElseThrow(() -> new PermissionNotFoundException(COULD_NOT_FIND_PERMISSION_WITH_NAME + permName));
            // Rows of members being updated or deleted are removed first, for users and groups
            // separately, limited to this permission and resource type. Names are resolved
            // strictly, so an unknown member raises before the delete.
            permissionsActionsDao.deleteByPermIdResourceTypeAndUserIds(dbPermission.getId(), resourceType,
                    getChangedNameToIds(userActionsToUpdate, userActionsToDelete,
                            t -> new HashSet<>(getUserIdsByNames(t).values())));
            permissionsActionsDao.deleteByPermIdResourceTypeAndGroupIds(dbPermission.getId(), resourceType,
                    getChangedNameToIds(groupActionsToUpdate, groupActionsToDelete,
                            t -> new HashSet<>(getGroupIdsByNames(t).values())));

            // Added and updated members then get new rows, so an update is a delete followed by an
            // insert of the new action set.
            permissionsActionsDao.createActions(getDbActionsToCreate(resourceType, userActionsToUpdate, userActionsToAdd,
                    groupActionsToUpdate, groupActionsToAdd, dbPermission));

            // The permission row is written with dbModifiedForOptimisticLock. A zero count raises
            // OptimisticLockException after the action rows have already changed, so the outcome
            // depends on the method's transaction.
            int updated = permissionsDao.updatePermission(dbPermission.toBuilder().modifiedBy(loggedInName)
                    .modified(modified).build(), dbModifiedForOptimisticLock);
            if (updated == 0) {
                throw new OptimisticLockException("Could not update permission as modified has changed.");
            }

            markPermissionsUpdate();
            invalidateCacheAndPublish();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not update permission targets with name " +
                    permName + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public void updatePermissionFields(Permission changedPermission, long modified) {
        // Overload with no optimistic-lock value.
        updatePermissionFields(changedPermission, modified, null);
    }

    @Override
    public void updatePermissionFields(Permission changedPermission, long modified, Long dbModifiedForOptimisticLock) {
        try {
            // Only description, realm and modifiedBy come from the argument, each only when
            // non-null; null keeps the stored value. Name, resources and type are not changed
            // here. modified is always overwritten.
            DbPermissionV2 savedDbPermission = permissionsDao.findPermissionByName(changedPermission.getName())
                    .orElseThrow(() -> new PermissionNotFoundException(COULD_NOT_FIND_PERMISSION_WITH_NAME + changedPermission.getName()));

            DbPermissionV2 updated = savedDbPermission.toBuilder()
                    .modified(modified)
                    .modifiedBy(changedPermission.getModifiedBy() == null ?
                            savedDbPermission.getModifiedBy() : changedPermission.getModifiedBy())
                    .realm(changedPermission.getRealm() == null ? savedDbPermission.getRealm() : changedPermission.getRealm())
                    .description(changedPermission.getDescription() == null ?
                            savedDbPermission.getDescription() : changedPermission.getDescription())
                    .build();
            int updatePermissionFields = permissionsDao.updatePermissionFields(updated, dbModifiedForOptimisticLock);
            // A zero row count raises OptimisticLockException.
            if (updatePermissionFields == 0) {
                throw new OptimisticLockException("Could not update permission as modified has changed.");
            }

            markPermissionsUpdate();
            invalidateCacheAndPublish();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not update permission fields with name " +
                    changedPermission.getName() + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public void updatePermissionFields(Permission changedPermission) {
        // Stamps the current time as modified.
        updatePermissionFields(changedPermission, ClockUtils.epochMillis());
    }

    // Union of the names being deleted and being updated, turned into ids by the given strict
    // lookup. These are the members whose current rows are removed before the new rows are
    // inserted.
    private Set<Long> getChangedNameToIds(Map<String, Set<Action>> actionsToUpdate, Map<String,
            Set<Action>> actionsToDelete, Function<Set<String>, Set<Long>> nameToIdFunc) {
        // Members whose actions are removed or replaced
        HashSet<String> namesToRemove = new HashSet<>(actionsToDelete.keySet());
        namesToRemove.addAll(actionsToUpdate.keySet());
        return nameToIdFunc.apply(namesToRemove);

    }

    private Collection<DbPermissionAction> getDbActionsToCreate(String resourceType, Map<String, Set<Action>> userActionsToUpdate,
                                                                Map<String, Set<Action>> userActionsToAdd,
                                                                Map<String, Set<Action>> groupActionsToUpdate,
                                                                Map<String, Set<Action>> groupActionsToAdd,
                                                                DbPermissionV2 dbPermissionV2) {
        // Merge added and updated actions
        Map<String, Set<Action>> userActionsToCreate = new HashMap<>(userActionsToAdd);
        // For a name in both maps, the updated action set wins.
        userActionsToCreate.putAll(userActionsToUpdate);
        Map<String, Set<Action>> groupActionsToCreate = new HashMap<>(groupActionsToAdd);
        groupActionsToCreate.putAll(groupActionsToUpdate);

        // true marks user rows and false marks group rows. Ids come from a strict name lookup, and
        // its Map::get serves the mapper as the id resolver.
        Collection<DbPermissionAction> dbActionsToCreate =
                permissionActionMapper.membersActionToDbPermissionActions(dbPermissionV2.getId(), resourceType, userActionsToCreate,
                        true, getUserIdsByNames(userActionsToCreate.keySet())::get);
        Collection<DbPermissionAction> groupDbActionsToCreate =
                permissionActionMapper.membersActionToDbPermissionActions(dbPermissionV2.getId(), resourceType, groupActionsToCreate,
                        false, getGroupIdsByNames(groupActionsToCreate.keySet())::get);
        dbActionsToCreate.addAll(groupDbActionsToCreate);
        return dbActionsToCreate;
    }

    @Override
    public Set<Action> hasPermissionActionByGroupNamesOrUser(Collection<String> groups,
                                                             String username,
                                                             Collection<Action> wantedActions) {

        try {
            // A null group collection adds nothing, and unknown groups are skipped. A null
            // username skips the user lookup.
            List<Long> groupIds = groups == null ? Collections.emptyList() :
                    groupCachingRepo.getGroupIdsByNames(groups.stream().toList()).values().stream()
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .toList();
            Optional<Long> userId = username == null ?
                    Optional.empty() :
                    userCachingRepo.getUserIdByName(username);
            ArrayList<DbPermissionAction> dbActions = new ArrayList<>();
            if (userId.isPresent()) {
                dbActions.addAll(permissionsActionsDao.getPermissionActionsByUserId(userId.get()));
            }
            if (!CollectionUtils.isEmpty(groupIds)) {
                dbActions.addAll(permissionsActionsDao.getPermissionActionsByGroupIds(groupIds));
            }
            // Each stored mask is expanded into actions, the union is deduplicated, and only the
            // requested actions are returned. Example: rows granting {X, Y} and {Y, MANAGE} with
            // wanted {Y, Z} give {Y}.
            return dbActions.stream()
                    .map(a -> Action.maskValueOf(a.getActions())).flatMap(Collection::stream)
                    .distinct()
                    .filter(wantedActions::contains)
                    .collect(Collectors.toSet());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permissions by group ids or username, exception message: " +
                    e.getMessage(), e);
        }
    }

    // The first mapper entry for the name and resource type, if any. The resource type must be
    // given in its current-model form.
    @Nonnull
    @Override
    public Optional<String> getOriginalLegacyName(@Nonnull String nameV2,
                                                        @Nonnull String resourceTypeV2) {
        Optional<PermissionNameMapper> foundMapper = permissionsLegacinatorStorage.findByNameAndResourceTypesV2(nameV2, List.of(resourceTypeV2))
                .stream().findFirst();
        return foundMapper.map(PermissionNameMapper::getNameIdentifierV1);
    }

    @Override
    public boolean isPermissionGeneratedLegacyNamesAlreadyExist(@Nonnull Permission permission) {
        // True when any legacy name the converter would generate for this permission is already
        // stored as a legacy identifier in the mapper table.
        Set<String> legacyPermissionNames = permissionConverter.toLegacy(permission).stream()
                .map(org.jalrenor.access.server.model.Permission::getName).collect(Collectors.toSet());
        return !permissionsLegacinatorStorage.findByNameIdentifiersV1(legacyPermissionNames).isEmpty();
    }

    @Override
    public boolean isLegacyNameAlreadyExist(@Nonnull String name) {
        // True only for names stored as legacy identifiers; generated names that were never mapped
        // are not found.
        return getDbPermissionMappersByNameV1Identifier(name).isPresent();
    }

    // Loads the current permissions named by the mapper entries, cuts each down to the resource
    // types those entries list for it, converts them to legacy splits, and renames every split to
    // its stored legacy identifier.
    private List<org.jalrenor.access.server.model.Permission> findLegacyPermissionsByPermissionMappers(List<PermissionNameMapper> permissionMappers) {
        if (permissionMappers.isEmpty()) {
            return List.of();
        }
        Set<String> namesV2 = permissionMappers.stream().map(PermissionNameMapper::getNameV2).collect(Collectors.toSet());
        List<Permission> permissions = findPermissionsByNames(namesV2);
        log.debug("Found {} permissions according to mappers. names {}", permissions.size(),
                permissions.stream().map(Permission::getName).toList());
        // As we perform renaming for all permissions in permissionMappers, they may contain more resource types than mapper
        List<Permission> filteredPermissionsList = permissions.stream()
                .map(permission -> filterIrelevantResourceTypesFromPermission(permission, permissionMappers)).toList();
        return filteredPermissionsList.stream()
                .flatMap(permission -> convertToLegacyPermissionAndReviseName(permissionMappers, permission).stream())
                .toList();
    }

    @Nonnull
    private List<org.jalrenor.access.server.model.Permission> convertToLegacyPermissionAndReviseName(List<PermissionNameMapper> permissionMappers, Permission permission) {
        List<org.jalrenor.access.server.model.Permission> legacyPermissions = this.permissionConverter.toLegacy(permission).stream().toList();
        return legacyPermissions.stream()
                .map(legacyPermission -> renameLegacyPermissionNameFromMapper(permissionMappers, legacyPermission, permission))
                .toList();
    }

    // Each split is looked up among the mapper entries. A split with no matching entry raises
    // AccessStorageException naming the split and its legacy type key.
    private org.jalrenor.access.server.model.Permission renameLegacyPermissionNameFromMapper(List<PermissionNameMapper> permissionMappers,
                                                                                          org.jalrenor.access.server.model.Permission legacyPermission,
                                                                                          Permission permission) {
        return PermissionImpl
                .buildFrom(legacyPermission)
                .name(findNameIdentifierV1(permissionMappers, permission.getName(), legacyPermission.getResourceType())
                        .orElseThrow(() -> new AccessStorageException(
                                String.format("Didnt find compatible permission mapper to permission %s and resource %s",
                                        legacyPermission.getName(), legacyPermission.getResourceType().getKey()))))
                .build();
    }

    private Optional<String> findNameIdentifierV1(List<PermissionNameMapper> permissionMappers,
                                                  String nameV2, ResourceType legacyResourceType) {
        // The legacy type is converted to its current-model key. If the converter has none, the
        // legacy key itself is compared instead.
        String resourceTypeV2 = permissionConverter.resourceTypeFromLegacy(legacyResourceType)
                .orElse(legacyResourceType.getKey());
        Optional<PermissionNameMapper> foundMapper = permissionMappers.stream()
                .filter(mapper -> mapper.compareNameV2AndResourceType(nameV2, resourceTypeV2)).findFirst();

        if (foundMapper.isPresent()) {
            log.debug("Permission with name: {}, and type: {}, has a legacy name in mapper: {}",
                    foundMapper.get().getNameV2(), foundMapper.get().getResourceTypeV2(),
                    foundMapper.get().getNameIdentifierV1());
        } else {
            log.debug("Permission with name: {}, and legacy resource type: {}, doesnt have  a legacy name in mapper",
                    nameV2, resourceTypeV2);
        }
        return foundMapper.map(PermissionNameMapper::getNameIdentifierV1);
    }

    private Permission filterIrelevantResourceTypesFromPermission(Permission fullPermission,
                                                                  List<PermissionNameMapper> dbPermissionMappers) {
        // In some permissions we will have in mapper a lot more resource types that we will need for mapping
        // Thus after fetching the resources we filter irrelevant ones
        Set<String> relevantResourceTypes = dbPermissionMappers.stream()
                .filter(mapper -> mapper.getNameV2().equals(fullPermission.getName()))
                .map(PermissionNameMapper::getResourceTypeV2).collect(Collectors.toSet());

        log.debug("Permission {}, keep only {} resources - {}",
                fullPermission.getName(), relevantResourceTypes.size(), relevantResourceTypes);

        Map<String, Resource> resources = fullPermission.getResources().entrySet().stream()
                .filter(entry -> relevantResourceTypes.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // No resources left despite mapper entries means none of the listed resource types exist
        // on the permission. This is logged, and the permission is returned with an empty resource
        // map.
        if (resources.isEmpty() && !relevantResourceTypes.isEmpty()) {
            log.warn("No resources found for permission mappers. Permission {} relevantResourceTypes from mapper {}",
                    fullPermission, relevantResourceTypes);
        }
        return fullPermission.toBuilder().resources(resources).build();
    }


    // The first mapper entry whose legacy identifier equals the name.
    @Nonnull
    private Optional<PermissionNameMapper> getDbPermissionMappersByNameV1Identifier(@Nonnull String name) {
        return permissionsLegacinatorStorage.findByNameIdentifiersV1(List.of(name))
                .stream().findFirst();
    }

    @Nonnull
    @Override
    public Map<ResourceType, String> getOrGenerateLegacyNamesByV2NameAndLegacyResourceTypes(@Nonnull String nameV2,
                                                                                                  @Nonnull List<ResourceType> resourceTypes) {

        // A blank name or an empty type list returns an empty map.
        if (StringUtils.isBlank(nameV2) || resourceTypes.isEmpty()) {
            return Map.of();
        }
        // Legacy types without a current-model counterpart are dropped, and if none remain the
        // result is empty.
        List<String> resourceTypesV2 = resourceTypes.stream().map(permissionConverter::resourceTypeFromLegacy)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
        if (resourceTypesV2.isEmpty()) {
            return Map.of();
        }
        // toMap keyed by current-model type throws IllegalStateException if two entries for the
        // name share a type.
        Map<String, PermissionNameMapper> mappers = permissionsLegacinatorStorage
                .findByNameAndResourceTypesV2(nameV2, resourceTypesV2)
                .stream()
                .collect(Collectors.toMap(PermissionNameMapper::getResourceTypeV2, Function.identity()));

        // EnumMap keeps its keys in the declaration order of ResourceType.
        EnumMap<ResourceType, String> legacyNamesByResourceType = new EnumMap<>(ResourceType.class);
        // Each current-model type is converted back to a legacy type for the key. A stored mapper
        // name is preferred; otherwise the converter's static rule builds the name from the
        // current name and type. A repeated type writes the same key again.
        for (String rtv2 : resourceTypesV2) {
            Optional<ResourceType> legacyResourceType = permissionConverter.toLegacyResourceType(rtv2);
            if (legacyResourceType.isEmpty()) {
                continue;
            }
            if (mappers.get(rtv2) != null) {
                legacyNamesByResourceType.put(
                        legacyResourceType.get(),
                        mappers.get(rtv2).getNameIdentifierV1()
                );
            } else {
                legacyNamesByResourceType.put(
                        legacyResourceType.get(),
                        LegacyPermissionConverterByType.legacyNameByDisplayAndResourceType(nameV2, rtv2)
                );
            }
        }
        return legacyNamesByResourceType;
    }

    @Nonnull
    @Override
    public Optional<Permission> findInternalPermissionByName(@Nonnull String name) {
        try {
            // Trims the name and requires the INTERNAL type, so a regular permission with the same
            // name is not returned.
            return permissionsDao.findPermissionByNameAndType(name.trim(), INTERNAL_PERMISSION_TYPE)
                    .map(this::fetchEntitiesAndDbPermissionToPermission);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find internal permission " + name + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    // Untrimmed lookup used by the setters. A missing internal permission raises
    // PermissionNotFoundException.
    private DbPermissionV2 getInternalDbPermission(String permissionName) throws SQLException {
        return permissionsDao.findPermissionByNameAndType(permissionName, INTERNAL_PERMISSION_TYPE)
                .orElseThrow(() -> new PermissionNotFoundException("Could not find internal permission " + permissionName));
    }

    @Override
    @Transactional
    public void addPermissionActionForInternalPermissionForUser(String username, String permissionName, String resourceType,
                                                                Set<Action> actions) {
        // The four public add and delete methods all go through setInternalPermissionActions. The
        // delete methods pass an empty set.
        setInternalPermissionActions(username, true, permissionName, resourceType, actions);
    }

    @Override
    @Transactional
    public void addPermissionActionForInternalPermissionForGroup(String groupName, String permissionName, String resourceType,
                                                                 Set<Action> actions) {
        setInternalPermissionActions(groupName, false, permissionName, resourceType, actions);
    }

    @Override
    @Transactional
    public void deletePermissionActionForInternalPermissionForUser(String username, String permissionName, String resourceType) {
        setInternalPermissionActions(username, true, permissionName, resourceType, Set.of());
    }

    @Override
    @Transactional
    public void deletePermissionActionForInternalPermissionForGroup(String groupName, String permissionName, String resourceType) {
        setInternalPermissionActions(groupName, false, permissionName, resourceType, Set.of());
    }

    // Replaces the principal's action row for this resource type; an empty action set only
    // removes it. Adding needs a known principal, removing an unknown one is a no-op.
    private void setInternalPermissionActions(String principal, boolean isUser, String permissionName, String resourceType,
                                              Set<Action> actions) {
        try {
            // Runs before any principal lookup, so a missing internal permission leaves everything
            // unchanged.
            DbPermissionV2 dbPermission = getInternalDbPermission(permissionName);
            boolean adding = actions != null && !actions.isEmpty();
            Optional<Long> principalId;
            if (isUser) {
                // Users are looked up and read back lowercased; groups use their exact names.
                principalId = adding ? Optional.of(getUserIdsByNames(Set.of(principal)).get(principal.toLowerCase()))
                        : Optional.ofNullable(getUserIdsByNamesDontThrow(Set.of(principal)).get(principal.toLowerCase()));
            } else {
                principalId = adding ? Optional.of(getGroupIdsByNames(Set.of(principal)).get(principal))
                        : Optional.ofNullable(getGroupIdsByNamesDontThrow(Set.of(principal)).get(principal));
            }
            if (principalId.isEmpty()) {
                log.debug("No {} named {}; internal permission {} left unchanged", isUser ? "user" : "group", principal, permissionName);
                return;
            }
            long id = principalId.get();
            // The delete covers only this permission, resource type and the one principal id.
            if (isUser) {
                permissionsActionsDao.deleteByPermIdResourceTypeAndUserIds(dbPermission.getId(), resourceType, List.of(id));
            } else {
                permissionsActionsDao.deleteByPermIdResourceTypeAndGroupIds(dbPermission.getId(), resourceType, List.of(id));
            }
            if (adding) {
                // The resolver ignores its name argument and returns the id found above, since the
                // map holds just this principal.
                permissionsActionsDao.createActions(permissionActionMapper.membersActionToDbPermissionActions(
                        dbPermission.getId(), resourceType, Map.of(principal, actions), isUser, name -> id));
            }
            // The modified time is refreshed while the stored modifiedBy is kept, because no
            // acting user is passed in.
            permissionsDao.setModified(dbPermission.getId(), dbPermission.getModifiedBy(), ClockUtils.epochMillis());
            markPermissionsUpdate();
            invalidateCacheAndPublish();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not update internal permission " + permissionName + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public List<Permission> findPermissionsByResourceTypeResourceName(String resourceType, String resourceName) {
        try {
            // Permission ids come from target rows matching the resource type and name. An empty
            // set returns without loading anything.
            Set<Long> permIds = permissionsTargetsDao.getAllPermissionsIdByResourceTypeAndName(resourceType, resourceName);
            return permIds.isEmpty() ? List.of() : getPermissionsByPermissionIds(permIds);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find permissions of " + resourceType + " " + resourceName + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    @Transactional
    public void deleteResource(String resourceType, String resourceName) {
        try {
            // Only target rows naming the resource are removed; action rows stay. The update is
            // marked and published only when at least one row was deleted.
            int deleted = permissionsTargetsDao.deleteByResourceTypeAndName(resourceType, resourceName);
            log.debug("Deleted {} permission targets of {} {}", deleted, resourceType, resourceName);
            if (deleted > 0) {
                markPermissionsUpdate();
                invalidateCacheAndPublish();
            }
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete permission targets of " + resourceType + " " + resourceName + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Set<String>> findAssociatedUsernames(Set<String> groupNames) {
        if (CollectionUtils.isEmpty(groupNames)) {
            return Map.of();
        }
        try {
            // Unknown groups are left out of the result; known groups with no members map to an
            // empty set.
            Map<String, Long> groupIds = getGroupIdsByNamesDontThrow(groupNames);
            if (groupIds.isEmpty()) {
                return Map.of();
            }
            Map<Long, Set<Long>> usersByGroupId = usersGroupsDao.getAssociatedUsersReturnedByGroupIds(groupIds.values());
            Set<Long> allUserIds = usersByGroupId.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            // User ids without a resolvable name are dropped from every group's set instead of
            // raising.
            Map<Long, String> usernames = userCachingRepo.getUsernamesByIds(allUserIds).entrySet().stream()
                    .filter(e -> e.getValue().isPresent())
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get()));
            Map<String, Set<String>> result = new HashMap<>();
            // Example: g1 -> {1, 2} and g2 -> {}, where only user 1 resolves (to u1), give {g1:
            // {u1}, g2: {}}.
            groupIds.forEach((groupName, groupId) -> result.put(groupName,
                    usersByGroupId.getOrDefault(groupId, Set.of()).stream()
                            .map(usernames::get).filter(Objects::nonNull).collect(Collectors.toSet())));
            return result;
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find users of groups " + groupNames + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public List<Permission> getEffectivePermissions(String target, String subResource, String resourceType, boolean isLocalRepo) {
        try {
            Map<Long, Set<String>> matchingTargetsByPermId = new HashMap<>();
            // Every target row of the resource type is tested with targetCovers, and the names of
            // matching targets are collected per permission id.
            for (DbPermissionTarget dbTarget : permissionsTargetsDao.getPermissionTargetsByResourceType(resourceType)) {
                if (targetCovers(dbTarget, target, subResource, isLocalRepo)) {
                    matchingTargetsByPermId.computeIfAbsent(dbTarget.getPermId(), k -> new HashSet<>()).add(dbTarget.getTargetName());
                }
            }
            if (matchingTargetsByPermId.isEmpty()) {
                return List.of();
            }
            // The built permissions are matched back to their ids through this name map. On a
            // duplicate name the first id is kept.
            Map<String, Long> idsByName = permissionsDao.findPermissionsByIds(matchingTargetsByPermId.keySet()).stream()
                    .collect(Collectors.toMap(DbPermissionV2::getName, DbPermissionV2::getId, (a, b) -> a));
            // Each result keeps only the requested resource type and, within it, only the targets
            // that matched. The resource's actions are kept in full.
            return getPermissionsByPermissionIds(matchingTargetsByPermId.keySet()).stream()
                    .filter(p -> p.getResources().containsKey(resourceType))
                    .map(p -> {
                        Resource resource = p.getResources().get(resourceType);
                        Set<String> matched = matchingTargetsByPermId.getOrDefault(idsByName.get(p.getName()), Set.of());
                        Map<String, TargetPatterns> targets = resource.getTargets().entrySet().stream()
                                .filter(t -> matched.contains(t.getKey()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                        return p.toBuilder().resources(Map.of(resourceType, resource.toBuilder().targets(targets).build())).build();
                    })
                    .toList();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find effective permissions of " + resourceType + " " + target + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    // A target covers the resource when its name is the resource (a cache repository counts as
    // its base repository), an Ant pattern matching it, ANY, or ANY LOCAL / ANY REMOTE by the
    // repository kind; and the sub resource is included (no include patterns means "**") and
    // not excluded.
    private boolean targetCovers(DbPermissionTarget dbTarget, String target, String subResource, boolean isLocalRepo) {
        String name = dbTarget.getTargetName();
        // A blank target name never covers anything.
        if (StringUtils.isBlank(name)) {
            return false;
        }
        // Example: "libs-cache" gives the base "libs", so a target named "libs" or the Ant pattern
        // "lib*" matches it.
        String baseTarget = target.endsWith(REPO_CACHE_SUFFIX) ? target.substring(0, target.length() - REPO_CACHE_SUFFIX.length()) : target;
        boolean nameMatches = name.equals(target) || name.equals(baseTarget) || ANY_TARGET.equals(name)
                || (isLocalRepo && ANY_LOCAL_TARGET.equals(name)) || (!isLocalRepo && ANY_REMOTE_TARGET.equals(name))
                || (dbTarget.isTargetAntPattern() && (pathMatcher.match(name, target) || pathMatcher.match(name, baseTarget)));
        if (!nameMatches) {
            return false;
        }
        // A null sub-resource is treated as an empty path.
        String path = StringUtils.defaultString(subResource);
        Set<String> includes = permissionTargetMapper.jsonToSet(dbTarget.getIncludePatterns());
        Set<String> excludes = permissionTargetMapper.jsonToSet(dbTarget.getExcludePatterns());
        boolean included = CollectionUtils.isEmpty(includes) || includes.stream().anyMatch(p -> pathMatches(p, path));
        boolean excluded = !CollectionUtils.isEmpty(excludes) && excludes.stream().anyMatch(p -> pathMatches(p, path));
        return included && !excluded;
    }

    private boolean pathMatches(String pattern, String path) {
        if (StringUtils.isBlank(pattern)) {
            return false;
        }
        String p = pattern.trim();
        String trimmedPath = StringUtils.removeStart(path, "/");
        return pathMatcher.match(StringUtils.removeStart(p, "/"), trimmedPath);
    }

    // Ids of the permissions in which the user (directly or through a stored membership) or one
    // of the extra groups holds the action. An unknown user contributes only the extra groups.
    private Set<Long> getPermissionIdsForAction(String username, Set<String> extraGroups, long actionMask) throws SQLException {
        Set<Long> groupIds = new HashSet<>();
        if (!CollectionUtils.isEmpty(extraGroups)) {
            groupIds.addAll(getGroupIdsByNamesDontThrow(extraGroups.stream().filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet())).values());
        }
        List<DbPermissionAction> dbActions = new ArrayList<>();
        if (StringUtils.isNotBlank(username)) {
            // The user's stored groups are added to the same id set, so a group that is both
            // passed and stored is queried once.
            Long userId = getUserIdsByNamesDontThrow(Set.of(username)).get(username.toLowerCase());
            if (userId != null) {
                dbActions.addAll(permissionsActionsDao.getPermissionActionsByUserId(userId));
                usersGroupsDao.getAssociationsByUserId(userId).forEach(a -> groupIds.add(a.getGroupId()));
            }
        }
        if (!groupIds.isEmpty()) {
            dbActions.addAll(permissionsActionsDao.getPermissionActionsByGroupIds(groupIds));
        }
        // A zero mask keeps every row, which is how legacyPermissionsForAction asks for all
        // grants. Otherwise a row counts when it shares at least one bit with the mask.
        return dbActions.stream()
                .filter(a -> actionMask == 0 || (a.getActions() & actionMask) != 0)
                .map(DbPermissionAction::getPermId)
                .collect(Collectors.toSet());
    }

    @Override
    public List<Permission> findUserPermissionsForAction(String username, Set<String> additionalGroups, Action action,
                                                         String pattern, boolean descendingOrder, String cursor, int limit) {
        try {
            // The action's mask value is used, so a row holding that bit among others qualifies.
            Set<Long> permIds = getPermissionIdsForAction(username, additionalGroups, action.getActionValue());
            // An empty id set would mean "no id filter" to the pattern query.
            if (permIds.isEmpty()) {
                return List.of();
            }
            return findPermissionsByNamePattern(pattern, descendingOrder, cursor, limit, permIds);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find permissions of user " + username + " for action " + action + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public Collection<org.jalrenor.access.server.model.Permission> findLegacyPermissionsByUserOrGroupNames(
            Set<String> userNames, Set<String> groupNames, boolean includeInternal) {
        // Null sets count as empty, and both empty gives an empty list. Unknown users and groups
        // are skipped, and empty group names are removed before lookup.
        Set<String> users = userNames == null ? Set.of() : userNames;
        Set<String> groups = groupNames == null ? Set.of() : groupNames;
        if (users.isEmpty() && groups.isEmpty()) {
            return List.of();
        }
        try {
            Set<Long> permIds = new HashSet<>();
            Set<Long> userIds = new HashSet<>(getUserIdsByNamesDontThrow(users).values());
            if (!userIds.isEmpty()) {
                permissionsActionsDao.getPermissionActionsByUserIds(userIds).forEach(a -> permIds.add(a.getPermId()));
            }
            Set<Long> groupIds = new HashSet<>(getGroupIdsByNamesDontThrow(groups.stream().filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet())).values());
            if (!groupIds.isEmpty()) {
                permissionsActionsDao.getPermissionActionsByGroupIds(groupIds).forEach(a -> permIds.add(a.getPermId()));
            }
            List<Permission> permissions = filterInternal(getPermissionsByPermissionIds(permIds), includeInternal);
            List<PermissionNameMapper> mappers = getPermissionMappers(permissions);
            // A split is kept when it names a requested user or group. distinct then removes equal
            // splits, using the legacy permission's equals.
            return getLegacyPermissionsWithOriginalNameByMappers(permissions, mappers).stream()
                    .filter(p -> permissionContainMembers(users, PermissionPrincipalType.USER, p)
                            || permissionContainMembers(groups, PermissionPrincipalType.GROUP, p))
                    .distinct()
                    .toList();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permissions by user or group names" + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public List<org.jalrenor.access.server.model.Permission> getUserLegacyPermissionsForAction(
            String username, Set<String> groupNames, org.jalrenor.access.common.Action action) {
        try {
            // The passed group names are copied and extended with the names of the user's stored
            // groups, resolved strictly. An unknown user adds nothing.
            Set<String> groups = new HashSet<>(groupNames == null ? Set.of() : groupNames);
            if (StringUtils.isNotBlank(username)) {
                Long userId = getUserIdsByNamesDontThrow(Set.of(username)).get(username.toLowerCase());
                if (userId != null) {
                    Set<Long> memberGroupIds = usersGroupsDao.getAssociationsByUserId(userId).stream()
                            .map(DbUserGroup::getGroupId).collect(Collectors.toSet());
                    groups.addAll(getGroupNamesByIds(memberGroupIds).values());
                }
            }
            return legacyPermissionsForAction(username, groups, action);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch legacy permissions of user " + username + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    @Override
    public List<org.jalrenor.access.server.model.Permission> getGroupsLegacyPermissionsForAction(
            Set<String> groupNames, org.jalrenor.access.common.Action action) {
        if (CollectionUtils.isEmpty(groupNames)) {
            return List.of();
        }
        try {
            // No user is passed, so only group grants count.
            return legacyPermissionsForAction(null, groupNames, action);
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch legacy permissions of groups " + groupNames + EXCEPTION_MESSAGE_LOG + e.getMessage(), e);
        }
    }

    // Candidate permissions are those where the principals hold any action; the legacy split is
    // then filtered on the legacy action itself, since legacy and v2 actions do not map one to one.
    // INTERNAL permissions are left out.
    private List<org.jalrenor.access.server.model.Permission> legacyPermissionsForAction(
            String username, Set<String> groupNames, org.jalrenor.access.common.Action action) throws SQLException {
        Set<Long> permIds = getPermissionIdsForAction(username, groupNames, 0L);
        if (permIds.isEmpty()) {
            return List.of();
        }
        List<Permission> permissions = filterInternal(getPermissionsByPermissionIds(permIds), false);
        List<PermissionNameMapper> mappers = getPermissionMappers(permissions);
        // A blank username contributes no user principals. Users are then compared ignoring case
        // and groups exactly.
        Set<String> users = StringUtils.isBlank(username) ? Set.of() : Set.of(username);
        return getLegacyPermissionsWithOriginalNameByMappers(permissions, mappers).stream()
                .filter(permission -> permission.getActions().stream().anyMatch(a ->
                        a.getAction() == action
                                && ((a.getPrincipalType() == PermissionPrincipalType.USER && users.stream().anyMatch(u -> u.equalsIgnoreCase(a.getPrincipal())))
                                || (a.getPrincipalType() == PermissionPrincipalType.GROUP && groupNames.contains(a.getPrincipal())))))
                .toList();
    }

    // With includeInternal false, permissions of type INTERNAL are removed; otherwise the list is
    // returned as it is.
    private static List<Permission> filterInternal(List<Permission> permissions, boolean includeInternal) {
        if (includeInternal) {
            return permissions;
        }
        return permissions.stream().filter(p -> !INTERNAL_PERMISSION_TYPE.equals(p.getPermissionType())).toList();
    }

    @Override
    public void exportAllLegacyPermissions(File backupDir) {
        try {
            // The DAO writes the legacy permission data into backupDir; only SQLException is
            // wrapped.
            legacyPermissionsDao.exportAllData(backupDir);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to backup all legacy permissions", e);
        }
    }

    // Fetches the mapper entries for every permission name in the list in one call.
    @Nonnull
    private List<PermissionNameMapper> getPermissionMappers(List<Permission> permissions) {
        return permissionsLegacinatorStorage.findByNamesV2(permissions.stream().map(Permission::getName).toList());
    }

}
