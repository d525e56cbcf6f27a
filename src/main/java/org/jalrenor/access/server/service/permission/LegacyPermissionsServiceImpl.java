/*
 * Maps one-resource-type "legacy" permissions onto stored v2 permissions, which group several
 * resources under one name, keyed by a resource type string. Writes convert the legacy input into
 * a partial v2 permission through LegacyPermissionConverter. They then add, replace or delete just
 * that resource's targets and actions on the stored v2 permission and keep the legacy-name mapper
 * in step. Change notifications are built by turning the v2 state before and after the write back
 * into legacy permissions and comparing them. Public entry points first run assertAuthorized; the
 * "Anonymous" variants and the federation entry points skip it, and federation writes keep source
 * timestamps and send no notification.
 */
package org.jalrenor.access.server.service.permission;

import io.vavr.control.Try;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.PermissionConversionException;
import org.jalrenor.access.server.exception.PermissionNotFoundException;
import org.jalrenor.access.server.exception.UserNotFoundException;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.model.PermissionActionImpl;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.converter.LegacyPermissionConverter;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.converter.permission.LegacyPermissionConverterByType;
import org.jalrenor.access.server.service.db.PermissionStorageService;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Singleton Spring service whose collaborators are all constructor-injected and never reassigned.
 * The one other instance field, emptyPerm, is the shared "before" value for add notifications.
 */
@Service
public class LegacyPermissionsServiceImpl implements LegacyPermissionsService {

    private static final Logger log = LoggerFactory.getLogger(LegacyPermissionsServiceImpl.class);
    private static final String PERMISSION_NAME_BLANK_ERROR = "Permission name cannot be blank";
    private static final String PERMISSION_NOT_FOUND_ERROR = "Permission not found: ";
    private static final String PERMISSION_WITH_NAME_IN_LOG = "Permission with name ";
    private static final String ALREADY_EXISTS_IN_LOG = " already exists";
    private static final String PERMISSION_SPEC_LOGGED_IN_LOG = "permissionSpec={}, logged in={}";
    private static final String FIND_PERMISSION_BY_NAME_IN_LOG = "Find Permission By name, name={}, logged in={}";
    private static final String FIND_PERMISSION_BY_NAMES_IN_LOG = "Find Permission By names, names={}, logged in={}";
    /**
     * Regex character class matching newline, carriage return and tab. Each match is replaced with
     * "_" before a caller-supplied name reaches the log, so the name cannot split one log entry
     * into several.
     */
    private static final String PATTERN_BREAKING_CHARS_REPLACE = "[\n\r\t]";
    /**
     * Realm given to v2 permissions created locally in the three-argument createPermission. It
     * also serves as the realm for every non-federated create.
     */
    private static final String GLOBAL = "GLOBAL";
    /**
     * Used as the realm and as the createdBy/modifiedBy principal of federated v2 permissions, and
     * as modifiedBy in replaceForFederation.
     */
    private static final String FEDERATION = "FEDERATION";
    public static final String RESOURCE_TYPE_CANT_BE_PARSED = "resource type can't be parsed: ";

    private final PermissionStorageService permissionStorageService;
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final ProjectPermissionService projectPermissionService;
    private final UsersService usersService;
    private final GroupsService groupsService;
    private final PermissionChangeNotifier permissionChangeNotifier;
    private final LegacyPermissionConverter legacyPermissionConverter;
    private final PermissionsCommons permissionsCommons;
    /**
     * "Before" side of the add notifications in createPermission: a creation is reported as a
     * change from this empty permission to the new one.
     */
    private final PermissionImpl emptyPerm = PermissionImpl.emptyPermission();
    /**
     * Only exportAllLegacyPermissions reads this, to locate the backup directory.
     */
    private final InternalAccessHome accessHome;

    @Autowired
    public LegacyPermissionsServiceImpl(PermissionStorageService permissionStorageService,
                                        AuthorizationService authorizationService, AuthenticationService authenticationService,
                                        ProjectAdminAuthenticator projectAdminAuthenticator, ProjectPermissionService projectPermissionService,
                                        PermissionChangeNotifier permissionChangeNotifier, LegacyPermissionConverter legacyPermissionConverter,
                                        PermissionsCommons permissionsCommons, InternalAccessHome accessHome,
                                        UsersService usersService, GroupsService groupsService) {
        this.permissionStorageService = permissionStorageService;
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.projectPermissionService = projectPermissionService;
        this.permissionChangeNotifier = permissionChangeNotifier;
        this.legacyPermissionConverter = legacyPermissionConverter;
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.permissionsCommons = permissionsCommons;
        this.accessHome = accessHome;
    }

    /**
     * Runs authorization and validation, which may also generate the spec's name, before anything
     * is written. The create path always notifies listeners of the addition.
     */
    @Transactional
    public Permission create(PermissionSpec permissionSpec) {
        log.debug("Create Permission, permissionSpec={}, logged in={}", permissionSpec, getLoggedInName());
        return createPermission(validatePermissionSpecWithAuth(permissionSpec));
    }

    /**
     * Takes an already built legacy permission, with no authorization, name-uniqueness or spec
     * checks. Passing false stores it with FEDERATION metadata and its source timestamps, and
     * suppresses listener notification.
     */
    @Override
    @Transactional
    public Permission createFederated(Permission permission) {
        log.debug("Create Permission federated, permission={}, logged in={}", permission, getLoggedInName());
        return createPermission(permission, false);
    }

    private Permission validatePermissionSpecWithAuth(PermissionSpec permissionSpec) {
        assertAuthorized();
        log.debug(PERMISSION_SPEC_LOGGED_IN_LOG, permissionSpec, getLoggedInName());
        return validatePermissionSpec(permissionSpec);
    }

    /**
     * Validates the permission spec against existing permissions and updates name if needed.
     *
     * @param permissionSpec the permission specification to validate
     * @return validated permission
     * @throws AlreadyExistsException if permission with same name exists
     */
    private PermissionImpl validatePermissionSpec(PermissionSpec permissionSpec) {
        // Runs first so that the display name and resource type are known to be present before
        // they are used to generate a name or look up duplicates.
        assertValidPermission(permissionSpec);
        // Must come before the existence checks, because the legacy-name check looks up
        // permissionSpec.getName(); a blank name would otherwise be searched as is. This step
        // mutates the caller's spec object.
        generateNameIfNeeded(permissionSpec);
        validateLegacyPermissionDoesntExist(permissionSpec);
        // Second duplicate check, by display name plus v2 resource type. It catches a stored v2
        // permission that already holds this resource even when its legacy name differs. If the
        // legacy type has no v2 equivalent, the Optional is empty and the check is skipped.
        validatePermissionWithResourceDoesntExist(permissionSpec);
        ServiceId serviceId = ServiceId.fromFormattedName(permissionSpec.getServiceId());
        ResourceType resourceType = permissionSpec.getResourceType();
        String displayName = permissionSpec.getDisplayName();
        // assertValidPermission only checked that the raw service ID string is non-blank. This
        // also rejects a string whose parsed ServiceId has a blank formatted name.
        if (StringUtils.isBlank(serviceId.getFormattedName()) || Objects.isNull(resourceType) || StringUtils.isBlank(displayName)) {
            throw new IllegalArgumentException("Service ID, Resource Type and Display Name cannot be empty.");
        }
        // Custom data becomes bytes through String.getBytes() with the platform default charset.
        // Null custom data or null actions stay null on the built permission.
        return PermissionImpl.builder()
                .name(permissionSpec.getName())
                .displayName(displayName)
                .resourceType(resourceType)
                .serviceId(serviceId)
                .customData(permissionSpec.getCustomData() != null ? permissionSpec.getCustomData().getBytes() : null)
                .actions(permissionSpec.getActions() != null ? toPermissionActions(permissionSpec.getActions()) : null)
                .build();
    }

    /**
     * Set.of rejects a null element, so this relies on generateNameIfNeeded having set a name
     * beforehand.
     */
    private void validateLegacyPermissionDoesntExist(PermissionSpec permissionSpec) {
        List<Permission> existingLegacyPermission =
                permissionStorageService.findLegacyPermissionsByLegacyNames(Set.of(permissionSpec.getName()));
        if (!existingLegacyPermission.isEmpty()) {
            throw new AlreadyExistsException(PERMISSION_WITH_NAME_IN_LOG + permissionSpec.getName() + ALREADY_EXISTS_IN_LOG);
        }
    }

    private void validatePermissionWithResourceDoesntExist(PermissionSpec permissionSpec) {
        legacyPermissionConverter.resourceTypeFromLegacy(permissionSpec.getResourceType())
                .flatMap(resourceTypeFromLegacy -> permissionStorageService.findResourceByPermissionNameAndResourceType(
                        permissionSpec.getDisplayName(), resourceTypeFromLegacy))
                .ifPresent(resource -> {
                    throw new AlreadyExistsException(PERMISSION_WITH_NAME_IN_LOG + permissionSpec.getDisplayName() +
                            " and resource type " + permissionSpec.getResourceType() + ALREADY_EXISTS_IN_LOG);
                });
    }

    /**
     * Authorized wrapper: the lookup itself, including its fallback to project permissions, is in
     * findPermissionByNameAnonymous.
     */
    public Permission findPermissionByName(String name) {
        assertAuthorized();
        return findPermissionByNameAnonymous(name);
    }

    /**
     * Lookup order: stored legacy permissions by legacy name, then project permissions, then
     * PermissionNotFoundException. A stored permission therefore hides a project permission with
     * the same name.
     */
    public Permission findPermissionByNameAnonymous(String name) {
        // The name could contain tainted data, so we need to replace breaking chars before logging it.
        String nameWithoutPatternBreakingChars = name.replaceAll(PATTERN_BREAKING_CHARS_REPLACE, "_");
        log.debug(FIND_PERMISSION_BY_NAME_IN_LOG, nameWithoutPatternBreakingChars, getLoggedInName());
        log.trace(FIND_PERMISSION_BY_NAME_IN_LOG, nameWithoutPatternBreakingChars, getLoggedInName());
        ArgUtils.requireNonBlank(name, PERMISSION_NAME_BLANK_ERROR);
        return permissionStorageService.findLegacyPermissionsByLegacyNames(Collections.singleton(name))
                .stream().findFirst()
                .or(() -> projectPermissionService.findPermissionByName(name))
                .orElseThrow(() -> new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + name));
    }

    /**
     * Starts from a copy of the stored permission, so its name and any fields not set here carry
     * over. The spec's own name is ignored, and display name, type, service ID, custom data and
     * actions come from the spec.
     */
    private PermissionImpl permissionFromSpec(PermissionSpec permissionSpec, Permission copy) {
        return PermissionImpl.buildFrom(copy)
                .displayName(permissionSpec.getDisplayName())
                .resourceType(permissionSpec.getResourceType())
                .serviceId(ServiceId.fromFormattedName(permissionSpec.getServiceId()))
                .customData(permissionSpec.getCustomData() != null ? permissionSpec.getCustomData().getBytes() : null)
                .actions(permissionSpec.getActions() != null ? toPermissionActions(permissionSpec.getActions()) : null)
                .build();
    }

    /**
     * Results from storage and from project permissions are concatenated without removing
     * duplicates. An exception is thrown only when both sources return nothing, so a partial match
     * returns just the names that were found.
     */
    public List<Permission> findPermissionsByNames(Collection<String> names) {
        assertAuthorized();
        log.debug(FIND_PERMISSION_BY_NAMES_IN_LOG, names, getLoggedInName());
        ArgUtils.requireNonNull(names, PERMISSION_NAME_BLANK_ERROR);
        // The names are copied into a HashSet for the storage query, which drops duplicates;
        // project permissions receive the original collection.
        List<Permission> permissionsByNames = Stream.of(permissionStorageService.findLegacyPermissionsByLegacyNames(new HashSet<>(names)),
                        projectPermissionService.findPermissionByNames(names))
                .flatMap(Collection::stream)
                .toList();
        if (permissionsByNames.isEmpty()) {
            throw new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + names);
        }
        return permissionsByNames;
    }

    /**
     * Searches stored legacy permissions only; project permissions are not consulted, unlike
     * findPermissionByNameAnonymous.
     */
    public Permission findByResourceTypeAndDisplayName(ResourceType resourceType, String displayName) {
        assertAuthorized();
        log.debug("Find Permission By resource type={}, display name={}. logged in={}",
                resourceType, displayName, getLoggedInName());
        Optional<Permission> permission = permissionStorageService.findLegacyPermissionByNameAndResourceType(displayName, resourceType);
        return permission.orElseThrow(() ->
                new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + displayName + ", resource type: " + resourceType.getKey()));
    }

    /**
     * Makes the v2 permission named displayName hold exactly the resource types in
     * permissionSpecs. Example: stored types A and B, specs for A and C. B is deleted (with
     * notification), A is replaced through replaceByDisplayNameAndResourceType, and C is created
     * through create. Each of those calls repeats the authorization check.
     */
    @Transactional
    public List<Permission> upsertPermission(String displayName, Collection<PermissionSpec> permissionSpecs) {
        assertAuthorized();
        log.debug("Legacy upsert Permission By displayName, name={}, permissionSpecs = {}, logged in={}",
                displayName, permissionSpecs, getLoggedInName());
        ArgUtils.requireNonBlank(displayName, PERMISSION_NAME_BLANK_ERROR);
        ArgUtils.requireNonNull(permissionSpecs, "Permission spec cannot be null");
        ArgUtils.requirePositive(permissionSpecs.size(), "Permission spec cannot be empty");
        permissionSpecs.forEach(this::assertValidPermission);

        // Collectors.toMap throws IllegalStateException when two specs share a resource type, so
        // each type may appear at most once in the input.
        Map<ResourceType, PermissionSpec> specs = permissionSpecs.stream()
                .collect(Collectors.toMap(PermissionSpec::getResourceType, Function.identity()));

        Optional<org.jalrenor.access.server.model.v2.permission.Permission> permission =
                permissionStorageService.findPermissionByName(displayName);

        Map<ResourceType, Permission> existingPermissions;
        if (permission.isPresent()) {
            // The existing v2 permission is turned into one legacy permission per resource,
            // renamed with its stored legacy names, and keyed by legacy resource type.
            existingPermissions = covertToLegacyWithMappedNames(permission.get())
                    .stream().collect(Collectors.toMap(Permission::getResourceType, Function.identity()));
        } else {
            log.debug("no existing permission with name {}", displayName);
            existingPermissions = Collections.emptyMap();
        }
        // Legacy names are looked up or generated per type. A type missing from this map falls
        // back to the stored legacy name of the existing permission.
        Map<ResourceType, String> permissionNamesByTypeAndLegacyName =
                permissionStorageService.getOrGenerateLegacyNamesByV2NameAndLegacyResourceTypes(displayName,
                        permissionSpecs.stream().map(PermissionSpec::getResourceType).toList());

        existingPermissions.values().stream()
                .filter(perm -> !specs.containsKey(perm.getResourceType()))
                .map(perm -> {
                    // This map was requested only for the spec types, while the stream here holds
                    // only types absent from the specs. When there is no entry, the name comes
                    // from covertToLegacyWithMappedNames.
                    String permV1Name = permissionNamesByTypeAndLegacyName.get(perm.getResourceType());
                    return Objects.requireNonNullElseGet(permV1Name, perm::getName);
                })
                .forEach((name) -> deletePermissionByNameAnonymous(name, true));

        List<Permission> updatedPermissions = new ArrayList<>();
        // Iterates the map built by toMap, so the returned list follows map order, not the order
        // of the input collection.
        specs.values().forEach(permissionSpec -> {
            if (existingPermissions.containsKey(permissionSpec.getResourceType())) {
                updatedPermissions.add(replaceByDisplayNameAndResourceType(
                        displayName,
                        permissionSpec.getResourceType(),
                        permissionSpec));
            } else {
                // create may generate a legacy name for the spec and rejects names or
                // display-name/type pairs that already exist.
                updatedPermissions.add(create(permissionSpec));
            }
        });

        return updatedPermissions;
    }

    /**
     * Names are deleted one by one, with notification; the first name that cannot be found throws
     * and the remaining names are not processed.
     */
    @Transactional
    public void deletePermissionsByNames(Collection<String> names) {
        assertAuthorized();
        log.debug("Legacy Delete Permission By names, names={}, logged in={}", names, getLoggedInName());
        names.forEach((name) -> deletePermissionByNameAnonymous(name, true));
    }

    @Transactional
    public void deletePermissionByName(String name) {
        assertAuthorized();
        // Always true here: the authorized single delete always notifies listeners.
        boolean shouldNotifyOnChange = true;
        log.debug("Legacy Delete Permission By name, name={}, shouldNotifyOnChange = {}, logged in={}", name, shouldNotifyOnChange, getLoggedInName());
        deletePermissionByNameAnonymous(name, shouldNotifyOnChange);
    }

    @Transactional
    @Override
    public void deletePermissionByNameAnonymous(String name, boolean shouldNotifyOnChange) {
        ArgUtils.requireNonBlank(name, PERMISSION_NAME_BLANK_ERROR);
        log.debug("Legacy Delete Permission By name, name={}, shouldNotifyOnChange = {}, logged in={}", name, shouldNotifyOnChange, getLoggedInName());
        org.jalrenor.access.server.model.v2.permission.Permission v2Perm =
                permissionStorageService.findByLegacyName(name).orElseThrow(() -> new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + name));
        Permission legacyPerm = permissionStorageService.findLegacyPermissionsByLegacyNames(Collections.singleton(name))
                .stream().findFirst()
                .orElseThrow(() -> new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + name));
        final org.jalrenor.access.server.model.v2.permission.Permission legacyConvertedToPartialV2 =
                legacyPermissionConverter.fromLegacy(List.of(legacyPerm));
        Optional<String> resourceTypeOpt = legacyPermissionConverter.resourceTypeFromLegacy(legacyPerm.getResourceType());
        String resourceType = "unknown_resource";
        if (resourceTypeOpt.isPresent()) {
            resourceType = resourceTypeOpt.get();
        }
        log.debug("delete permission by legacy name {}, name {}, resource type {}",
                name, v2Perm.getName(), resourceType);
        // The delete happens before notification, because notifyPermissionChanged re-reads the
        // stored permission to build the "after" state.
        doDelete(legacyConvertedToPartialV2, v2Perm, resourceType);
        if (shouldNotifyOnChange) {
            // The type cannot change on a delete, so the same string is passed as both original
            // and changed type. When the whole v2 permission was removed, the re-read finds
            // nothing and the "after" set is empty.
            notifyPermissionChanged(name, v2Perm, resourceType, resourceType);
        } else {
            // Without notification, the mapper entry for this legacy name is removed here
            // directly; on the notify path the mapper is handled inside notifyPermissionChanged.
            permissionStorageService.deletePermissionLegacyNameFromMapper(name);
        }
        log.debug("Legacy Delete Permission By name, name={} END", name);
    }

    /**
     * deletes the resource targets received in param
     *
     * @param legacyConvertedToV2 the resource containing the targets to remove
     * @param v2Perm              the permission to remove the resource targets from
     * @param resourceType        the type of the resource that need to be removed
     */
    private void doDelete(org.jalrenor.access.server.model.v2.permission.Permission legacyConvertedToV2,
                          org.jalrenor.access.server.model.v2.permission.Permission v2Perm, String resourceType) {
        // Three outcomes. Example: stored resource targets {a, b}. If the legacy permission also
        // covers {a, b} and this is the only resource, the whole v2 permission is deleted. If
        // other resources exist, only this resource type goes. If the legacy permission covers
        // just {a}, only target a is removed.
        Map<String, TargetPatterns> allResourceTargets = v2Perm.getResources().get(resourceType).getTargets();
        Map<String, TargetPatterns> targetsToRemove = legacyConvertedToV2.getResources().get(resourceType).getTargets();
        // Map equality compares target names and their TargetPatterns, so same names with
        // different patterns count as not all removed.
        boolean allTargetsRemovedFromResource = allResourceTargets.equals(targetsToRemove);
        boolean onlyResource = 1 == v2Perm.getResources().size();

        if (allTargetsRemovedFromResource) {
            log.debug("All targets removed from resource");
            if (onlyResource) {
                log.debug("Single resource {}", resourceType);
                permissionStorageService.deletePermissionByName(v2Perm.getName());
            } else {
                log.debug("More than one resource, delete only resource {}", resourceType);
                permissionStorageService.deleteResourceType(v2Perm.getName(), resourceType);
            }
        } else {
            log.debug("Not all targets removed from resource. deleting only relevant resources. All targets: {}. Targets to remove: {}", allResourceTargets, targetsToRemove);
            // Only the removal map is filled; both other maps are empty. The current time is
            // passed as the modification timestamp.
            permissionStorageService.updatePermissionTargetsByResource(v2Perm.getName(), resourceType,
                    getLoggedInName(), Collections.emptyMap(), Collections.emptyMap(), targetsToRemove, true, System.currentTimeMillis());
        }
    }

    /**
     * Has no authorization check of its own; the deletePermissionByName call performs it. The
     * legacy name is computed from the display name and v2 type rather than looked up, and an
     * unconvertible type throws IllegalArgumentException.
     */
    @Transactional
    public void deletePermissionByDisplayNameAndResourceType(String displayName, ResourceType resourceType) {
        log.debug("Delete permission by display name and resource type, displayName={}, resourceType={}, logged in={}", displayName,
                resourceType, getLoggedInName());
        String v2ResourceType = legacyPermissionConverter.resourceTypeFromLegacy(resourceType)
                .orElseThrow(() -> new IllegalArgumentException(RESOURCE_TYPE_CANT_BE_PARSED + resourceType));
        String legacyName = LegacyPermissionConverterByType.legacyNameByDisplayAndResourceType(displayName, v2ResourceType);
        deletePermissionByName(legacyName);
    }

    /**
     * The legacy name is looked up, or generated, for this display name and type. replace then
     * needs a stored permission under that name and throws PermissionNotFoundException when none
     * exists.
     */
    @Transactional
    public Permission replaceByDisplayNameAndResourceType(String displayName, ResourceType legacyResourceType,
                                                         PermissionSpec permissionSpec) {
        assertAuthorized();
        assertValidPermission(permissionSpec);
        log.debug("Replace permission by display name and resource type, displayName={}, permission={}, logged in={}",
                displayName, permissionSpec, getLoggedInName());
        Map<ResourceType, String> legacyNamesByResourceType =
                permissionStorageService.getOrGenerateLegacyNamesByV2NameAndLegacyResourceTypes(displayName, List.of(legacyResourceType));
        String legacyPermName = legacyNamesByResourceType.get(legacyResourceType);
        // A missing entry means storage produced no legacy name for this type, which is reported
        // as an unparsable resource type.
        if (legacyPermName == null){
            throw new IllegalArgumentException(RESOURCE_TYPE_CANT_BE_PARSED + legacyResourceType);
        }
        return replace(legacyPermName, permissionSpec);
    }

    @Override
    @Transactional
    public Permission replaceForFederation(Permission permission) {
        // Passing null disables the optimistic-lock path: modified times on targets are refreshed
        // and no lock timestamp is sent to updatePermissionFields.
        return replaceForFederation(permission, null);
    }

    @Override
    @Transactional
    public Permission replaceForFederation(Permission permission, Long dbModifiedForOptimisticLock) {
        log.debug("replace permission for federation: {} dbModifiedForOptimisticLock {}", permission, dbModifiedForOptimisticLock);
        // Skips authorization and notification. The incoming permission's own name and
        // modification time are kept, and modifiedBy is set to FEDERATION.
        return replaceLegacyPermission(permission.getName(), permission, permission.getModified(), FEDERATION, false, dbModifiedForOptimisticLock);
    }

    /**
     * Replaces a legacy Permission.
     *
     * @param legacyName          Permission name.
     * @param permission          the new permission to replace with.
     * @param modified            the new modification timestamp.
     * @param modifiedBy          the principal who modified the permission.
     * @param notifyOnChange      whether to notify on change. (Federation is not).
     * @param dbModifiedForOptimisticLock the modification time for optimistic locking, may be null.
     * @return the changed permission, after the replacement is successfully completed.
     */
    private Permission replaceLegacyPermission(String legacyName, Permission permission, long modified,
                                               String modifiedBy, boolean notifyOnChange, Long dbModifiedForOptimisticLock) {
        // Both lookups must succeed before anything changes: the v2 permission through the mapper,
        // and the stored legacy form of the same name.
        org.jalrenor.access.server.model.v2.permission.Permission originalV2 =
                permissionStorageService.findByLegacyName(legacyName)
                        .orElseThrow(() -> new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + legacyName));

        Permission originalLegacy = permissionStorageService.findLegacyPermissionsByLegacyNames(Collections.singleton(legacyName))
                .stream().findFirst()
                .orElseThrow(() -> new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + legacyName));

        // Rejects any display-name change, since the display name identifies which v2 permission
        // this legacy permission belongs to.
        ArgUtils.requireSatisfies(originalLegacy.getDisplayName(), permission.getDisplayName()::equals,
                "Display name is immutable");

        org.jalrenor.access.server.model.v2.permission.Permission origLegacyConvertedToPartialV2 =
                legacyPermissionConverter.fromLegacy(List.of(originalLegacy));

        // Built on top of the stored legacy permission, so its name and creation data are kept.
        // The fields listed here are replaced wholesale from the incoming permission, including
        // the whole action set.
        Permission changedLegacy = PermissionImpl.buildFrom(originalLegacy)
                .displayName(permission.getDisplayName())
                .resourceType(permission.getResourceType())
                .serviceId(permission.getServiceId())
                .customData(permission.getCustomData() != null ? permission.getCustomData().getBytes() : null)
                .actions(permission.getActions())
                .build();

        // Both partial v2 permissions carry a single resource, read below under their v2 type
        // strings.
        org.jalrenor.access.server.model.v2.permission.Permission changedV2Partial =
                legacyPermissionConverter.fromLegacy(List.of(changedLegacy));// permission partial object contains only one resource
        String originalResourceType = legacyPermissionConverter.resourceTypeFromLegacy(originalLegacy.getResourceType()).orElseThrow(() ->
                new PermissionConversionException(String.format(
                        "Invalid permission resource, permission name %s,  resource type %s",
                        legacyName, originalLegacy.getResourceType())));
        String changedResourceType = legacyPermissionConverter.resourceTypeFromLegacy(changedLegacy.getResourceType()).orElseThrow(() ->
                new PermissionConversionException(String.format(
                        "Invalid permission resource, permission name %s,  resource type %s",
                        legacyName, originalLegacy.getResourceType())));
        Resource originalResource = origLegacyConvertedToPartialV2.getResources().get(originalResourceType);
        Resource resourceFromSpec = changedV2Partial.getResources().get(changedResourceType);

        // Modified times on targets are refreshed only when no optimistic-lock value was given,
        // which covers local replaces and the one-argument federation call.
        upsertTargets(permission.getResourceType(), originalV2, originalLegacy, originalResource, resourceFromSpec, dbModifiedForOptimisticLock == null);

        // One timestamp for the action update and the lock value, so both writes carry the same
        // time.
        long now = ClockUtils.epochMillis();
        // Actions are merged after the targets, against the v2 snapshot read at the start of this
        // method.
        permissionsCommons.upsertActions(resourceFromSpec, originalV2, getLoggedInName(), now, dbModifiedForOptimisticLock);

        org.jalrenor.access.server.model.v2.permission.Permission changedV2WithFields =
                originalV2.toBuilder().modifiedBy(modifiedBy).build();

        // modified comes from the caller: the current time for local replaces, the source's time
        // for federation. The third argument is now only when optimistic locking is requested,
        // otherwise null.
        permissionStorageService.updatePermissionFields(changedV2WithFields, modified, dbModifiedForOptimisticLock == null ? null : now);

        // Without notification, the mapper entry is rewritten directly so that the legacy name
        // points at the possibly changed resource type.
        if (notifyOnChange) {
            notifyPermissionChanged(legacyName, originalV2, originalResourceType, changedResourceType);
        } else {
            permissionStorageService.deletePermissionLegacyNameFromMapper(legacyName);
            permissionStorageService.createLegacyPermissionNameInMapper(legacyName, originalV2.getName(), changedResourceType);
        }
        // Returns the stored state after all updates rather than the in-memory changedLegacy, so
        // generated fields and the stored modified time are included.
        return changedPermissionFromDB(permission.getResourceType(), originalV2, changedLegacy);
    }

    private void notifyPermissionChanged(String legacyName,
                                         org.jalrenor.access.server.model.v2.permission.Permission originalV2,
                                         String originalResourceType, String changedResourceType) {
        // "Before" set: legacy permissions converted from a v2 snapshot taken before the write,
        // kept only for the original type and renamed to legacyName. Types with no v2 equivalent
        // map to the "FUTURE RESOURCE" string and so drop out of the comparison.
        Collection<Permission> originalLegacyPermissions = legacyPermissionConverter.toLegacy(originalV2).stream()
                .filter(p -> originalResourceType.equals(legacyPermissionConverter.resourceTypeFromLegacy(p.getResourceType()).orElse("FUTURE RESOURCE")))
                .map(p -> PermissionImpl.buildFrom(p).name(legacyName).build())
                .collect(Collectors.toSet());

        Collection<Permission> newLegacyPermissions = List.of();
        // The v2 permission is re-read after the write; if it no longer exists, the "after" set
        // stays empty and the change is reported as a removal.
        Optional<org.jalrenor.access.server.model.v2.permission.Permission> v2PermAfterDeleteOptional =
                permissionStorageService.findPermissionByName(originalV2.getName());

        if (v2PermAfterDeleteOptional.isPresent()) {
            org.jalrenor.access.server.model.v2.permission.Permission v2PermAfterDelete = v2PermAfterDeleteOptional.get();
            newLegacyPermissions = legacyPermissionConverter.toLegacy(v2PermAfterDelete).stream()
                    .filter(p -> changedResourceType.equals(
                            legacyPermissionConverter.resourceTypeFromLegacy(p.getResourceType()).orElse("FUTURE RESOURCE")))
                    .map(p -> PermissionImpl.buildFrom(p).name(legacyName).build())
                    .collect(Collectors.toSet());
        }

        permissionsCommons.notifyUpsertChanges(originalLegacyPermissions, newLegacyPermissions);

        // PermissionsCommons decides from the before and after sets whether the mapper entry for
        // this legacy name is written again with the changed type.
        if (permissionsCommons.shouldWritePermissionToMapper(originalLegacyPermissions, newLegacyPermissions)) {
            permissionStorageService.createLegacyPermissionNameInMapper(legacyName, originalV2.getName(), changedResourceType);
        }
    }

    /**
     * Local replace: spec fields are laid over the stored legacy permission. The logged-in
     * principal becomes modifiedBy, listeners are notified, and no optimistic lock is used.
     */
    private Permission replace(String legacyName, PermissionSpec permissionSpec) {
        log.debug("replace permission: {}, spec: {}", legacyName, permissionSpec);

        Permission originalLegacy = permissionStorageService.findLegacyPermissionsByLegacyNames(Collections.singleton(legacyName))
                .stream().findFirst()
                .orElseThrow(() -> new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + legacyName));

        Permission changedLegacy = permissionFromSpec(permissionSpec, originalLegacy);

        return replaceLegacyPermission(legacyName, changedLegacy, ClockUtils.epochMillis(), getLoggedInName(), true, null);
    }



    /**
     * Re-reads the v2 permission after an update and returns the legacy view of the requested
     * type, with mapped names. If no view of that type exists, it falls back to the in-memory
     * permission stamped with the stored modified time. A permission that vanished throws
     * IllegalStateException.
     */
    private Permission changedPermissionFromDB(ResourceType resourceType, org.jalrenor.access.server.model.v2.permission.Permission originalV2,
                                               Permission legacyPermAfterUpsert) {
        org.jalrenor.access.server.model.v2.permission.Permission changedV2Completed =
                permissionStorageService.findPermissionByName(originalV2.getName())
                        .orElseThrow(() -> new IllegalStateException("could not find changed permission in DB: " + originalV2.getName()));
        // orElse evaluates its argument eagerly, so the fallback permission is always built even
        // when a match is found.
        return covertToLegacyWithMappedNames(changedV2Completed).stream().filter(p -> p.getResourceType().equals(resourceType))
                .findFirst()
                .orElse(PermissionImpl.buildFrom(legacyPermAfterUpsert)
                        .modified(changedV2Completed.getModified())
                        .build());
    }

    private void upsertTargets(ResourceType resourceType, org.jalrenor.access.server.model.v2.permission.Permission originalV2, Permission originalLegacy, Resource originalResource, Resource resourceFromSpec, boolean shouldUpdateModified) {
        // Example: a spec resource with no targets is stored as {"": empty patterns}, so the
        // resource still has an entry. omitEmptyTargets strips the "" key when a new permission is
        // read back.
        if (resourceFromSpec.getTargets().isEmpty()) {
            // add a dummy empty target
            resourceFromSpec = resourceFromSpec.toBuilder().targets(Map.of("", TargetPatterns.builder().build())).build();
        }
        String originalResourceType = originalResource.getResourceType();
        // leftJoin is called in both argument orders to get the targets only in the spec (added)
        // and only in the stored resource (deleted). getChanged yields those present in both with
        // different patterns.
        Map<String, TargetPatterns> newTargets = PermissionsCommons.leftJoin(resourceFromSpec.getTargets(), originalResource.getTargets());
        Map<String, TargetPatterns> deletedTargets = PermissionsCommons.leftJoin(originalResource.getTargets(), resourceFromSpec.getTargets());
        Map<String, TargetPatterns> changedTargets = PermissionsCommons.getChanged(resourceFromSpec.getTargets(), originalResource.getTargets());
        // resourceType is the incoming permission's type, so a false value means the replace moves
        // the permission to another resource type.
        boolean isSameResource = resourceType.equals(originalLegacy.getResourceType());
        boolean sameTargets = originalResource.getTargets().equals(resourceFromSpec.getTargets());
        // null is passed down when the caller requested optimistic locking; otherwise the current
        // time.
        Long newModifiedTime = shouldUpdateModified ? System.currentTimeMillis() : null;

        // Type change: the old resource type is removed from the v2 permission and every spec
        // target is written as new under the new type. The added, changed and deleted maps
        // computed above are not used on this branch.
        if (!isSameResource) {
            permissionStorageService.deleteResourceType(originalV2.getName(), originalResourceType);
            permissionStorageService.updatePermissionTargetsByResource(originalV2.getName(), resourceFromSpec.getResourceType(),
                    getLoggedInName(), Collections.emptyMap(), resourceFromSpec.getTargets(), Collections.emptyMap(), true, newModifiedTime);
        } else if (!sameTargets) {
            permissionStorageService.updatePermissionTargetsByResource(originalV2.getName(), resourceFromSpec.getResourceType(), getLoggedInName(), changedTargets, newTargets,
                    deletedTargets, true, newModifiedTime);
        }
    }

    @Transactional
    public Permission replace(PermissionSpec permissionSpec) {
        assertAuthorized();
        log.debug("Replace permission, permission={}, logged in={}", permissionSpec, getLoggedInName());
        assertValidPermission(permissionSpec);
        ArgUtils.requireNonBlank(permissionSpec.getName(), PERMISSION_NAME_BLANK_ERROR);
        return replace(permissionSpec.getName(), permissionSpec);
    }

    private void generateNameIfNeeded(PermissionSpec perm) {
        // Writes the generated name back into the spec, so the caller's object carries it
        // afterwards.
        if (StringUtils.isBlank(perm.getName())) {
            String name = legacyPermissionConverter.getLegacyName(perm.getDisplayName(), perm.getResourceType());
            perm.name(name);
            log.debug("generated name for permission: {}", name);
        }
    }

    /**
     * A null type returns every stored legacy permission plus every project permission. Otherwise
     * it delegates with project permissions included, which runs the authorization check a second
     * time.
     */
    public Collection<Permission> findPermissionsByResourceType(@Nullable ResourceType resourceType) {
        assertAuthorized();
        log.debug("Find permissions by resource type={}, logged in={}", resourceType, getLoggedInName());
        if (Objects.isNull(resourceType)) {
            List<Permission> permissions = permissionStorageService.findAllLegacyPermissions();
            return Stream.concat(permissions.stream(), projectPermissionService.findAllPermissions().stream()).toList();
        }
        return findPermissionsByResourceType(resourceType, true);
    }

    /**
     * includeInternal controls whether project permissions are added. A type the converter cannot
     * map throws IllegalArgumentException. When there are no project permissions, the storage list
     * is returned as is.
     */
    public Collection<Permission> findPermissionsByResourceType(@Nonnull ResourceType resourceType, boolean includeInternal) {
        assertAuthorized();
        log.debug("Find permissions by resource type={}, {} projects permissions, logged in={}", resourceType, includeInternal ? "include" : "exclude", getLoggedInName());
        Set<Permission> projectsPermissions = Set.of();
        if (includeInternal) {
            projectsPermissions = projectPermissionService.findAllPermissionsByResourceType(resourceType);
        }
        List<Permission> permissions = permissionStorageService.getAllLegacyPermissionByResourceType(
                legacyPermissionConverter.resourceTypeFromLegacy(resourceType)
                        .orElseThrow(() -> new IllegalArgumentException(RESOURCE_TYPE_CANT_BE_PARSED + resourceType)));
        if (projectsPermissions.isEmpty()) {
            return permissions;
        }
        return Stream.concat(permissions.stream(), projectsPermissions.stream()).toList();
    }

    /**
     * Principals with admin rights, through a group or as a user, get every permission of the
     * type. Others get project permissions granting the action, when included, plus stored legacy
     * permissions granting it. Every source is filtered by resource type, and duplicates collapse
     * in the set.
     */
    public Collection<Permission> findPrincipalsPermissionsByResourceType(ResourceType resourceType, Action action,
                                                                          boolean includeInternal, String username, Set<String> groupsNames) {
        assertAuthorized();
        log.debug("Find permissions by resource type={} action={}, for User logged in={}", resourceType, action, getLoggedInName());
        if (hasAdminPrivileges(username, groupsNames)) {
            return findPermissionsByResourceType(resourceType, includeInternal);
        }
        Set<Permission> permissions = new HashSet<>();
        if (includeInternal) {
            permissions = projectPermissionService.findPermissionsByUsersAndGroupsForAction(action,
                            Objects.isNull(username) ? Set.of() : Set.of(username), groupsNames).stream()
                    .filter(p -> p.getResourceType().equals(resourceType)).collect(Collectors.toSet());
        }
        // With a username, storage is asked for the user's permissions with the given groups; with
        // a blank username, for the groups' permissions only.
        if (StringUtils.isNotBlank(username)) {
            permissions.addAll(permissionStorageService.getUserLegacyPermissionsForAction(username, groupsNames, action)
                    .stream().filter(p -> p.getResourceType().equals(resourceType)).collect(Collectors.toSet()));
        } else {
            permissions.addAll(permissionStorageService.getGroupsLegacyPermissionsForAction(groupsNames, action)
                    .stream().filter(p -> p.getResourceType().equals(resourceType)).collect(Collectors.toSet()));
        }
        return permissions;
    }

    /**
     * The group check runs first and needs no user lookup. A blank username or an unknown user
     * counts as non-admin rather than an error.
     */
    private boolean hasAdminPrivileges(String username, Set<String> groupsNames) {
        // Any granted action returned for the groups against the built-in admin user property name
        // counts as admin membership.
        boolean containsAdminGroup = !groupsService.findGrantedPermissionActionsByGroupNamesAndAction(groupsNames,
                Set.of(UsersUtil.BuiltInUserProperty.artifactory_admin.name()), true).isEmpty();
        if (containsAdminGroup) {
            return true;
        }
        if (StringUtils.isBlank(username)) {
            return false;
        }
        try {
            return usersService.isEffectiveAdminUser(usersService.findByUsername(username));
        } catch (UserNotFoundException e) {
            log.debug("User {} not found", username);
            return false;
        }
    }

    /**
     * No authorization check here, unlike the other finders; the result comes from storage
     * unchanged.
     */
    public Collection<Permission> findAllLegacyPermissions() {
        log.debug("Find all Permissions, logged in={}", getLoggedInName());
        return permissionStorageService.findAllLegacyPermissions();
    }

    @Override
    public Collection<Permission> findLegacyPermissionsByLegacyNames(Set<String> names) {
        log.debug("Legacy find Permissions by legacy names, names = {}, logged in={}", names, getLoggedInName());
        //TOdo: Verify that the names don't exist in project permissions.
        return permissionStorageService.findLegacyPermissionsByLegacyNames(names);
    }

    /**
     * Authorized entry: always includes project permissions, and passes includeInternalPermissions
     * through to the storage query.
     */
    public Collection<Permission> findLegacyPermissionsByUserNamesOrGroupNames(List<String> userNames, List<String> groupNames, boolean includeInternalPermissions) {
        assertAuthorized();
        log.debug("Legacy find Permissions by By usernames or group names, usernames = {}, group names = {}, logged in={}", userNames, groupNames, getLoggedInName());
        return findLegacyPermissionsByUserNamesOrGroupNamesAnonymous(userNames, groupNames, true, includeInternalPermissions);
    }

    @Override
    public Collection<Permission> findLegacyPermissionsByUserNamesOrGroupNamesAnonymous(List<String> userNames,
                                                                                        List<String> groupNames,
                                                                                        boolean includeProjectsPermissions) {
        // Delegates with internal permissions excluded from the storage query.
        return findLegacyPermissionsByUserNamesOrGroupNamesAnonymous(userNames, groupNames, includeProjectsPermissions, false);
    }

    public Collection<Permission> findLegacyPermissionsByUserNamesOrGroupNamesAnonymous(List<String> userNames,
                                                                                        List<String> groupNames,
                                                                                        boolean includeProjectsPermissions, boolean includeInternalPermissions) {
        // Only the list sizes are logged, not the names themselves.
        log.debug("find permissions anonymously by {} user names or {} group names, includeProjectsPermissions {}, logged in={}", userNames.size(), groupNames.size(), includeProjectsPermissions, getLoggedInName());
        List<List<Permission>> permissions = new ArrayList<>();
        // Empty strings are dropped only for the storage query; the project permission lookups
        // below receive the raw lists.
        Set<String> usernameSet = userNames.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        Set<String> groupNameSet = groupNames.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        permissions.add(new ArrayList(permissionStorageService.findLegacyPermissionsByUserOrGroupNames(usernameSet, groupNameSet, includeInternalPermissions)));
        if (includeProjectsPermissions){
            permissions.add(projectPermissionService.findPermissionsByUserNames(userNames).stream().toList());
            permissions.add(projectPermissionService.findPermissionsByGroupNames(groupNames).stream().toList());
        }
        // Results from all sources are merged, duplicates removed by equals, and null entries
        // dropped.
        return permissions.stream().flatMap(Collection::stream).distinct().filter(Objects::nonNull).toList();
    }

    /**
     * Finds Manageable Permissions by Resource Types and display name.
     *
     * @param displayName      the permission display name to look for.
     * @param resourceTypeList resource types to look for. cannot be null.
     * @return all the permissions matching the resource types and display name that the current user can manage.
     */
    public Collection<Permission> findManageablePermissionsByDisplayName(String displayName, Collection<ResourceType> resourceTypeList) {
        // Uses a different gate from assertAuthorized: service admin or impersonation token.
        authorizationService.assertServiceAdminOrImpersonationToken();
        log.debug("Find permissions by service display name={}, resource types={}, logged in={}", displayName, resourceTypeList, getLoggedInName());
        // Admins of project "default" get a storage query, which needs a non-blank display name.
        // Others get their manageable permissions filtered in memory by type and exact display
        // name.
        if (isAdmin()) {
            ArgUtils.requireNonBlank(displayName, PERMISSION_NAME_BLANK_ERROR);
            return permissionStorageService.findLegacyPermissionsByDisplayNameAndResourceTypes(displayName, resourceTypeList);
        }
        return getNonAdminManageablePermissions()
                .filter(permission -> resourceTypeList.contains(permission.getResourceType()))
                .filter(permission -> permission.getDisplayName().equals(displayName))
                .distinct()
                .toList();
    }

    /**
     * Find the permissions that the current non-admin user can manage: the user's own manage permissions
     * (when user permissions apply) and the manage permissions of the additional groups.
     *
     * @return A stream of the permissions that the current user can manage.
     */
    private Stream<Permission> getNonAdminManageablePermissions() {
        // The user's own manage permissions count only when authenticationService reports that
        // user permissions apply. The additional groups' manage permissions are always included.
        Stream<Permission> userManagePermissions = Stream.empty();
        if (authenticationService.userPermissionsApply()) {
            userManagePermissions = permissionStorageService.getUserManageLegacyPermissions(getLoggedInName()).stream();
        }
        Stream<Permission> permissionsFromAdditionalGroups =
                permissionStorageService.getGroupsLegacyPermissionsForAction(authenticationService.additionalGroups(), Action.MANAGE).stream();
        return Stream.concat(userManagePermissions, permissionsFromAdditionalGroups);
    }

    @Override
    public List<Permission> findPermissionsByPattern(String pattern, boolean descendingOrder, String cursor, int limit) {
        // Stays empty when no cursor is given, so storage starts from the beginning.
        String marker = "";
        if (!StringUtils.isBlank(cursor)) {
            // marker is V2 name and cursor is legacy name
            Optional<org.jalrenor.access.server.model.v2.permission.Permission> cursorPermission =
                    permissionStorageService.findByLegacyName(cursor);
            // An unknown cursor ends paging with an empty list and an error log instead of an
            // exception.
            if (cursorPermission.isEmpty()) {
                log.error("%s%s".formatted(PERMISSION_NOT_FOUND_ERROR, cursor));
                return Collections.emptyList();
            }
            marker = cursorPermission.get().getName();
        }
        // Each v2 permission from storage expands into the legacy permissions the converter
        // produces for it, renamed with their mapped legacy names.
        return permissionStorageService.findPermissionsByNamePattern(pattern, descendingOrder, marker, limit)
                .stream()
                .map(this::covertToLegacyWithMappedNames)
                .flatMap(Collection::stream)
                .toList();
    }

    /**
     * Checks only presence: display name and service ID non-blank, resource type non-null. The
     * legacy name is not checked here, so each caller handles it.
     */
    private void assertValidPermission(PermissionSpec permissionSpec) {
        ArgUtils.requireNonBlank(permissionSpec.getDisplayName(), "Permission display name cannot be blank");
        ArgUtils.requireNonNull(permissionSpec.getResourceType(), "Permission resource type name cannot be null");
        ArgUtils.requireNonBlank(permissionSpec.getServiceId(), "Permission service ID cannot be blank");
    }

    /**
     * Flattens per-principal action lists into single-action entries. Example: user u1 with two
     * actions and group g1 with one action gives three PermissionActions. Equal entries collapse
     * in the set.
     */
    private Set<PermissionAction> toPermissionActions(PermissionActionsSpec actions) {
        Map<String, List<Action>> actionsByUser = actions.getUserActions();
        Set<PermissionAction> permissionActions = actionsByUser.keySet().stream().map(user -> actionsByUser.get(user).stream()
                        .map(action -> PermissionActionImpl.builder().user(user).action(action).build()).toList())
                .flatMap(Collection::stream).collect(Collectors.toSet());
        Map<String, List<Action>> actionsByGroup = actions.getGroupActions();
        permissionActions.addAll(actionsByGroup.keySet().stream().map(group -> actionsByGroup.get(group).stream()
                        .map(action -> PermissionActionImpl.builder().group(group).action(action).build()).toList())
                .flatMap(Collection::stream).collect(Collectors.toSet()));
        return permissionActions;
    }

    /**
     * Verify the logged in principal is an administrator OR a ProjectAdmin.
     *
     * @return true if the logged in principal is an administrator.
     */
    private boolean isAdmin() {
        // Checks only the project named "default".
        return projectAdminAuthenticator.isLoggedInProjectAdmin("default");
        //TODO: actually test against projects we have!
    }

    /**
     * Verify the logged in principal is an administrator OR a ProjectAdmin. If not - throw an Exception
     */
    private void assertAuthorized() {
        // The service-admin check runs first. If it throws, the project-admin check for "default"
        // runs instead. If that one also throws, get() rethrows its exception, so the caller fails
        // only when both checks fail.
        Try.run(authorizationService::assertServiceAdmin)
                .recover(t -> {
                    projectAdminAuthenticator.assertLoggedInProjectAdmin("default");
                    //TODO: actually test against projects we have!
                    return null;
                }).get();
    }

    /**
     * Return the current logged in principal's name
     */
    private String getLoggedInName() {
        // Every log line and every createdBy/modifiedBy value in this service takes the principal
        // name from here.
        return authenticationService.getLoggedInPrincipal().getName();
    }

    private Permission createPermission(Permission permission) {
        // Local create path: notification on.
        return createPermission(permission, true);
    }

    /**
     * Trims the display name, converts the legacy permission to a partial v2 one and looks up a v2
     * permission under the converted name. If one exists, the resource is added to it; otherwise a
     * new v2 permission is created. Listeners are then notified unless the call came from
     * federation.
     */
    private Permission createPermission(Permission permission, boolean shouldNotifyOnChange) {
        log.debug("createPermission: {} , shouldNotifyOnChange: {}", permission, shouldNotifyOnChange);
        Permission trimmedPermission = trimPermissionDisplayNameIfNeeded(permission);
        org.jalrenor.access.server.model.v2.permission.Permission convertedPermission = legacyPermissionConverter.fromLegacy(Set.of(trimmedPermission));
        Optional<org.jalrenor.access.server.model.v2.permission.Permission> fullPermissionFromDb = permissionStorageService.findPermissionByName(convertedPermission.getName());
        List<Permission> legacyPermissionsCreated;
        if (fullPermissionFromDb.isPresent()) {
            log.debug("permission with {} name exists in db", convertedPermission.getName());
            legacyPermissionsCreated =
                    addResourceToExistingPermissionWithoutNotify(fullPermissionFromDb.get(), convertedPermission, trimmedPermission, !shouldNotifyOnChange);
        } else {
            legacyPermissionsCreated = createPermission(convertedPermission, trimmedPermission, !shouldNotifyOnChange);
        }

        // Notify on change only if one permission was created, otherwise we should batch notify once at a time

        if (legacyPermissionsCreated.size() != 1 && fullPermissionFromDb.isEmpty()) {
            throw new IllegalStateException("Tried to create " + legacyPermissionsCreated.size() +
                    " permissions. Expected 1. permission: " + legacyPermissionsCreated);
        }
        Permission legacyPermissionCreated = legacyPermissionsCreated.get(0);
        if (shouldNotifyOnChange) {
            // Several legacy permissions are reported in one batch, and the trimmed input is
            // returned instead of a stored permission.
            if (legacyPermissionsCreated.size() > 1){
                permissionChangeNotifier.notifyOnChangesOnce(legacyPermissionsCreated.stream()
                        .map(p -> new PermissionChangeNotifier.PermissionChange(emptyPerm, p, SecurityChangeType.add))
                        .toList(), false);
                return trimmedPermission;
            }
            permissionChangeNotifier.notifyOnChange(emptyPerm, legacyPermissionCreated, SecurityChangeType.add, false);
        }
        return legacyPermissionCreated;
    }

    private Permission trimPermissionDisplayNameIfNeeded(Permission perm) {
        // Example: "  Dev " becomes "Dev", and a copy is built; an already trimmed name returns
        // the same object.
        String trimmedDisplayName = perm.getDisplayName().trim();
        if (trimmedDisplayName.equals(perm.getDisplayName())) {
            return perm;
        }
        return PermissionImpl.buildFrom(perm).displayName(trimmedDisplayName).build();
    }

    /**
     * Adds one resource type to an existing v2 permission and returns it as legacy permissions for
     * that type. A type the permission already holds is an error for local calls. For federation
     * it is merged with the incoming data by deleting and re-adding it. Listeners are not notified
     * here; the caller decides.
     */
    private List<Permission> addResourceToExistingPermissionWithoutNotify(org.jalrenor.access.server.model.v2.permission.Permission permissionFromDb,
                                                                          org.jalrenor.access.server.model.v2.permission.Permission originalConvertedPermission,
                                                                          Permission originalLegacyPermission,
                                                                          boolean sourcedByFederation) {
        log.debug("addResourceToExistingPermissionWithoutNotify permissionFromDb: {}, originalConvertedPermission: {}, originalLegacyPermission: {}, sourcedByFederation: {}",
                permissionFromDb, originalConvertedPermission, originalLegacyPermission, sourcedByFederation);
        String permissionName = permissionFromDb.getName();
        // An unconvertible legacy type becomes "", which is then used as the resource key.
        String resourceType = legacyPermissionConverter.resourceTypeFromLegacy(originalLegacyPermission.getResourceType()).orElse("");
        List<Resource> resourcesToAdd = originalConvertedPermission.getResources().values().stream().toList();
        // Federated permissions keep the modified time of their source
        long modifiedTime = ClockUtils.epochMillis();
        // Federated permissions keep the source's modified time; local ones get the current time.
        if (sourcedByFederation) {
            modifiedTime = originalLegacyPermission.getModified();
        }

        if (permissionFromDb.getResources().containsKey(resourceType)) { // delete & recreate, unite definitions from legacy
            log.debug("Permission in db already contains resource {}", resourceType);
            if (sourcedByFederation) { // delete in DB & recreate resource from legacy
                // reformat from legacy to v2, and unite existing legacy
                Collection<Permission> legacyExisting = legacyPermissionConverter.toLegacy(permissionFromDb);
                List<Permission> partialLegacyExisting = legacyExisting
                        .stream()
                        .filter(p -> p.getResourceType().equals(legacyPermissionConverter.toLegacyResourceType(resourceType).orElseThrow(
                                () -> new PermissionConversionException("not supported resource type " + resourceType)
                        )))
                        .toList();
                if (partialLegacyExisting.isEmpty()) {
                    throw new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + permissionFromDb.getName());
                }
                // The merged resource replaces the incoming one, so the stored resource afterwards
                // holds the union of the old and the incoming definitions.
                org.jalrenor.access.server.model.v2.permission.Permission permissionUnified =
                        reformatAndUnifyPermission(originalLegacyPermission, partialLegacyExisting);
                resourcesToAdd = List.of(permissionUnified.getResources().get(resourceType));
                log.debug("Delete resource type {}", resourceType);
                permissionStorageService.deleteResourceType(permissionFromDb.getName(), resourceType);
                permissionStorageService.addResourcesToPermission(permissionName, resourcesToAdd,
                        getLoggedInName(), sourcedByFederation, true, modifiedTime);
            } else {
                throw new AlreadyExistsException("Permission " + permissionName + " already contains resource " + resourceType);
            }
        } else {
            // Only the first resource of the converted permission is added, and it is mapped to
            // the incoming legacy name.
            Resource resource = resourcesToAdd.stream().findFirst()
                    .orElseThrow(() -> new BadRequestException("No resources to add to permission " + permissionName));
            permissionStorageService.addResourceAndMapToLegacyPermission(permissionName,
                    originalLegacyPermission.getName(), resource, getLoggedInName(), sourcedByFederation, modifiedTime);
        }

        log.debug("Adding resource type {}, resources: {} to permission {}.", resourceType, resourcesToAdd, permissionName);
        // Re-read after the write; a missing permission or a missing resource means the add did
        // not take effect and throws IllegalStateException.
        Optional<org.jalrenor.access.server.model.v2.permission.Permission> permission = permissionStorageService.findPermissionByName(permissionName);
        log.debug("permission after adding resource: {}", permission);
        if (permission.isEmpty()) {
            throw new IllegalStateException("Adding " + resourceType + " to permission " + permissionName + " failed.");
        }

        Resource resourceAdded = permission.get().getResources().get(resourceType);
        if (resourceAdded == null) {
            throw new IllegalStateException("Resource " + resourceType + " not found for permission " + permissionName);
        }
        // Restricted to the added resource, so the converted legacy list covers only that type.
        return covertToLegacyWithMappedNames(permission.get().toBuilder()
                .resources(Map.of(resourceType, resourceAdded)).build());
    }

    private org.jalrenor.access.server.model.v2.permission.Permission reformatAndUnifyPermission(Permission originalLegacyPermission, List<Permission> partialLegacyExisting) {
        // The incoming permission goes through fromLegacy and toLegacy so it has the same shape as
        // the legacy permissions converted from storage before they are merged.
        Collection<Permission> legacyPermissionFormatted = legacyPermissionConverter.toLegacy(legacyPermissionConverter.fromLegacy(Set.of(originalLegacyPermission)));
        log.debug("Legacy permission formatted to v2: {}", legacyPermissionFormatted);
        log.debug("Partial legacy existing: {}", partialLegacyExisting);
        // The HashSet drops entries that are equal after normalization, and fromLegacy combines
        // the rest into one v2 permission.
        HashSet<Permission> toUnify = new HashSet<>(legacyPermissionFormatted);
        toUnify.addAll(partialLegacyExisting);

        return legacyPermissionConverter.fromLegacy(toUnify);
    }


    /**
     * Creates a new v2 permission holding one resource and maps it to the legacy name. Federated
     * creates take FEDERATION as principal and realm and keep the source's created and modified
     * times. Local ones use the logged-in principal and GLOBAL. An empty storage result or an
     * empty legacy conversion throws IllegalStateException.
     */
    private List<Permission> createPermission(org.jalrenor.access.server.model.v2.permission.Permission permission,
                                              Permission legacyPermission,
                                              boolean sourcedByFederation) {
        String principal = getLoggedInName();
        org.jalrenor.access.server.model.v2.permission.Permission toCreate;
        if (sourcedByFederation) {
            toCreate = permission.toBuilder()
                    .createdBy(FEDERATION)
                    .modifiedBy(FEDERATION)
                    .realm(FEDERATION)
                    .created(legacyPermission.getCreated())
                    .modified(legacyPermission.getModified())
                    .build();

        } else {
            toCreate = permission.toBuilder()
                    .createdBy(principal)
                    .modifiedBy(principal)
                    .realm(GLOBAL)
                    .build();
        }
        Optional<org.jalrenor.access.server.model.v2.permission.Permission> createdResult =
                permissionStorageService.createPermissionWithSingleResource(legacyPermission.getName(), toCreate);

        if (createdResult.isEmpty()) {
            String msg = String.format("Permission creation failed. Display name: %s, name %s, resource type: %s",
                    legacyPermission.getDisplayName(), legacyPermission.getName(), legacyPermission.getResourceType().getKey());
            throw new IllegalStateException(msg);
        }

        org.jalrenor.access.server.model.v2.permission.Permission createdPermission =
                omitEmptyTargets(createdResult.get());
        List<Permission> legacyPermissionsCreated = covertToLegacyWithMappedNames(createdPermission);

        if (legacyPermissionsCreated.isEmpty()) {
            String msg = String.format("Could not convert permission to legacy. Display name: %s, name %s, resource type: %s",
                    legacyPermission.getDisplayName(), legacyPermission.getName(), legacyPermission.getResourceType().getKey());
            throw new IllegalStateException(msg);
        }
        log.debug("successfully created legacy permission: {}", legacyPermissionsCreated);
        return legacyPermissionsCreated;
    }

    /**
     * The storage map has v2 resource type strings as keys and legacy names as values. Each
     * converted permission whose type maps to a key takes that name, and all others keep the
     * converter's name. A type with no v2 equivalent is looked up by its lower-cased enum name.
     */
    private List<Permission> covertToLegacyWithMappedNames(org.jalrenor.access.server.model.v2.permission.Permission permission) {
        Map<String, String> names = permissionStorageService.findOriginalLegacyNamesAndResourceTypesByV2Name(permission.getName());
        return legacyPermissionConverter.toLegacy(permission).stream()
                .map(perm -> {
                    String type = perm.getResourceType().name().toLowerCase(Locale.ROOT);
                    String key = legacyPermissionConverter.resourceTypeFromLegacy(perm.getResourceType()).orElse(type);
                    if (names.containsKey(key)) {
                        String name = names.get(key);
                        return PermissionImpl.buildFrom(perm).name(name).build();
                    }
                    return perm;
                })
                .toList();
    }

    /**
     * Rebuilds the permission once per resource, keying each cleaned resource by its own resource
     * type string. Resources without a "" target are written back unchanged.
     */
    private org.jalrenor.access.server.model.v2.permission.Permission omitEmptyTargets(org.jalrenor.access.server.model.v2.permission.Permission perm) {
        for (Resource r : perm.getResources().values()) {
            if (r.getTargets().containsKey("")) {
                r = r.toBuilder().targets(removeEmptyEntry(r.getTargets())).build();
            }
            Map<String, Resource> resources = new HashMap<>(perm.getResources());
            resources.put(r.getResourceType(), r);
            perm = perm.toBuilder().resources(resources).build();
        }
        return perm;
    }

    private Map<String, TargetPatterns> removeEmptyEntry(Map<String, TargetPatterns> targets) {
        // Works on a copy, so the resource's own target map is left unchanged.
        Map<String, TargetPatterns> cleanedTargets = new HashMap<>(targets);
        cleanedTargets.remove("");
        return cleanedTargets;
    }

    public Set<org.jalrenor.access.common.v2.Action> hasPermissionActionByGroupNamesOrUser(Collection<String> groups, String username,
                                                             Collection<org.jalrenor.access.common.v2.Action> wantedActions) {
        // Open to an impersonation token or an anonymous caller; assertAuthorized is not applied
        // here.
        authorizationService.assertImpersonationTokenOrAnonymous();
        return permissionStorageService.hasPermissionActionByGroupNamesOrUser(groups, username, wantedActions);
    }

    public void exportAllLegacyPermissions() {
        // forceMkdir creates missing parent directories and accepts an existing directory. A
        // failure is turned into IllegalStateException before any export is attempted.
        File backupDir = accessHome.getAccessHome().getBackupDir();
        try {
            FileUtils.forceMkdir(backupDir);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create Access backup files", e);
        }
        permissionStorageService.exportAllLegacyPermissions(backupDir);
    }

}
