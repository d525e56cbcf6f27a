/*
 * Manages permissions on top of a global permission store and a project-level permission service.
 * Writes go only to the global store, while several reads also consult the project-level service
 * and merge its results. Most operations first pass the same authorization gate (service admin, or
 * else admin of the "default" project), validate a PermissionSpec, turn it into a PermissionImpl
 * and persist it. Each change is then reported to the change notifier with the previous and new
 * state, using an empty permission as the missing side for creations and deletions. Bulk upserts
 * branch by role: admins may add, update and implicitly delete per resource type, while other
 * managers may only update permissions they already manage.
 */
package org.jalrenor.access.server.service.permission;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.vavr.control.Try;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.audit.security.AuditLogHelperService;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.PermissionNotFoundException;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.model.PermissionActionImpl;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.db.PermissionStorageService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static org.jalrenor.access.server.service.security.SecurityChangeType.add;
import static org.jalrenor.access.server.service.security.SecurityChangeType.delete;
import static org.jalrenor.access.server.service.security.SecurityChangeType.update;

@Service
public class PermissionsServiceImpl implements PermissionsService {

    private static final Logger log = LoggerFactory.getLogger(PermissionsServiceImpl.class);
    private static final String PERMISSION_NAME_BLANK_ERROR = "Permission name cannot be blank";
    private static final String PERMISSION_NOT_FOUND_ERROR = "Permission not found: ";
    /**
     * Separates the service ID from a random UUID in generated names; for example, service ID
     * "svc" yields "svc:" followed by the UUID string.
     */
    public static final String NAME_DELIMITER = ":";
    /**
     * Page size that searchPermissionsByPattern uses when the caller passes zero or a negative
     * limit.
     */
    static final long DEFAULT_LIMIT = 15;
    /**
     * Custom-data JSON field that is ignored when a manager's submitted custom data is compared
     * with the stored custom data, so a difference in this field alone does not block an update.
     */
    public static final String CUSTOM_DATA_UPDATED_BY_FIELD = "updatedBy";

    private final PermissionStorageService permissionStorageService;
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final ProjectPermissionService projectPermissionService;
    private final JsonUtils jsonUtils;
    private final PermissionChangeNotifier permissionChangeNotifier;
    private final AuditLogHelperService auditLogHelperService;

    @Autowired
    public PermissionsServiceImpl(PermissionStorageService permissionStorageService,
            AuthorizationService authorizationService,
            AuthenticationService authenticationService,
            AuditLogHelperService auditLogHelperService,
            ProjectAdminAuthenticator projectAdminAuthenticator,
            ProjectPermissionService projectPermissionService,
            PermissionChangeNotifier permissionChangeNotifier) {
        this.permissionStorageService = permissionStorageService;
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
        this.auditLogHelperService = auditLogHelperService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.projectPermissionService = projectPermissionService;
        this.permissionChangeNotifier = permissionChangeNotifier;
        // The JSON helper comes from its shared instance rather than from injection; only
        // managerUpdatePermissions uses it, to parse custom data.
        this.jsonUtils = JsonUtils.getInstance();
    }

    /**
     * Create a new permission.
     */
    @Override
    public Permission create(PermissionSpec permissionSpec){
        // Validation returns an unsaved PermissionImpl, and the storage result is what gets
        // notified. The previous state is the empty permission because nothing existed before.
        Permission newPerm = permissionStorageService.createPermission(validatePermissionSpec(permissionSpec));
        permissionChangeNotifier.notifyOnChange(auditLogHelperService.getEmptyPerm(), newPerm, add);
        return newPerm;
    }

    /**
     * Shared by create and the admin add branch of upsertPermissions. Steps run in this order:
     * authorization, required-field checks, name generation, name uniqueness, service-ID check,
     * and (resource type, display name) uniqueness. Any failure throws before anything is stored.
     */
    private Permission validatePermissionSpec(PermissionSpec permissionSpec) {
        log.trace("Create permission, permission={}, logged in={}", permissionSpec, getLoggedInName());
        assertAuthorized();
        validate(permissionSpec);
        // This mutates the caller's spec. A blank name is replaced before the lookup below, so
        // generated names also go through the uniqueness check.
        generateNameIfNeeded(permissionSpec);
        String name = permissionSpec.getName();
        Optional<Permission> existingPermission = permissionStorageService.findPermissionByName(name);
        if (existingPermission.isPresent()) {
            throw new AlreadyExistsException("Permission with name " + name + " already exists");
        }
        // The blank check below applies to the parsed ServiceId's formatted name, in addition to
        // the raw-string check already done in validate.
        ServiceId serviceId = ServiceId.fromFormattedName(permissionSpec.getServiceId());
        ResourceType resourceType = permissionSpec.getResourceType();
        String displayName = permissionSpec.getDisplayName();
        if (StringUtils.isBlank(serviceId.getFormattedName()) || Objects.isNull(resourceType) || (StringUtils.isBlank(displayName))) {
            throw new IllegalArgumentException("Service ID, Resource Type and Display Name cannot be empty.");
        }
        // A second uniqueness rule that does not depend on the name: at most one permission may
        // exist per resource type and display name pair.
        existingPermission = permissionStorageService.findPermissionByResourceTypeAndDisplayName(resourceType, displayName);
        if (existingPermission.isPresent()) {
            throw new AlreadyExistsException("Permission with display name: '" + displayName
                    + "' and resource type: '" + resourceType + "' already exists");
        }
        return PermissionImpl.builder()
                .name(name)
                .displayName(displayName)
                .resourceType(resourceType)
                .serviceId(serviceId)
                .customData(permissionSpec.getCustomData() != null ? permissionSpec.getCustomData().getBytes() : null)
                .actions(permissionSpec.getActions() != null ? toPermissionActions(permissionSpec.getActions()) : null)
                .build();
    }

    @Override
    public List<Permission> upsertPermissions(List<PermissionSpec> permissionSpecs, List<ResourceType> resourceTypes) {
        // Two guards come first. For example, specs with display names "Read" and "Read" collapse
        // to one distinct name and pass, while "Read" and "Write" give two distinct names and are
        // rejected.
        ArgUtils.requireSatisfies(permissionSpecs, specs -> !specs.isEmpty(), "At least one permission is required");
        List<String> displayNames = permissionSpecs.stream().map(PermissionSpec::getDisplayName).distinct().collect(Collectors.toList());
        ArgUtils.requireSatisfies(displayNames, names -> names.size() == 1, "Upserting is only supported for the same display name");
        // Callers who are not admin of the "default" project are limited to updating permissions
        // they already manage.
        if (!isAdmin()) {
            return managerUpdatePermissions(permissionSpecs, resourceTypes, displayNames);
        }
        String permissionName = permissionSpecs.get(0).getDisplayName();
        // Existing permissions with this display name, limited to the requested resource types and
        // keyed by type. Collectors.toMap throws IllegalStateException if two of them share a
        // type, which the creation uniqueness rule is meant to prevent.
        Map<ResourceType, Permission> existingPermissions = findManageablePermissionsByDisplayName(permissionName, resourceTypes).stream()
                .collect(Collectors.toMap(Permission::getResourceType, Function.identity()));
        List<Permission> permissionsToAdd = Lists.newArrayList();
        List<Permission> permissionToUpdate = Lists.newArrayList();
        // Each spec is sorted by its resource type: an existing permission of that type is updated
        // in place, otherwise a new one is created.
        permissionSpecs.forEach(permissionSpec -> {
            if (existingPermissions.containsKey(permissionSpec.getResourceType())) {
                Permission permission = permissionFromSpec(permissionSpec, existingPermissions.get(permissionSpec.getResourceType()));
                permissionToUpdate.add(permission);
            } else {
                // New types go through full creation validation. A spec whose type is missing from
                // resourceTypes but is already stored under this display name fails the
                // display-name uniqueness check there.
                permissionsToAdd.add(validatePermissionSpec(permissionSpec));
            }
        });
        // Adds and updates go to storage in one call, which returns the stored permissions grouped
        // by change type. Those groups drive both the notifications and the deletion of types that
        // were left out.
        Map<SecurityChangeType, List<Permission>> upsertedPermissions = permissionStorageService.upsertPermissions(permissionsToAdd, permissionToUpdate);
        notifyChangesAndDeleteEmpty(existingPermissions, upsertedPermissions);
        return upsertedPermissions.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Manager-only update path. Each non-blank spec must match a permission the caller can manage,
     * must keep the existing custom data apart from the updatedBy field, and keeps the existing
     * permission's name. Nothing is created or deleted here.
     */
    private List<Permission> managerUpdatePermissions(List<PermissionSpec> permissionSpecs, List<ResourceType> resourceTypes, List<String> displayNames) {
        Map<ResourceType, Permission> permissionByType = findManageablePermissionsByDisplayName(displayNames.get(0), resourceTypes).stream()
                .collect(Collectors.toMap(Permission::getResourceType, Function.identity()));
        List<Permission> toUpdate = Lists.newArrayList();
        for (PermissionSpec permissionSpec : permissionSpecs) {
            // Specs with no custom data and no user or group actions are skipped entirely rather
            // than rejected.
            if (permissionIsBlank(permissionSpec)) {
                continue;
            }
            Permission permission = permissionByType.get(permissionSpec.getResourceType());
            log.trace("Updating Permission {} for type {}", permissionSpec.getDisplayName(), permissionSpec.getResourceType());
            // No manageable permission of this resource type exists under the display name, so a
            // manager cannot create one through this path.
            if(permission == null) {
                throw new ForbiddenException("User is unauthorized to create or update permission " + permissionSpec.getDisplayName());
            }
            // Both sides are parsed as JSON objects and the updatedBy field is stripped from each
            // before the equality check. Managers can therefore change actions but not custom
            // data.
            ObjectNode existingCustomData = (ObjectNode) jsonUtils.readTree(permission.getCustomData());
            ObjectNode updatedCustomData = (ObjectNode) jsonUtils.readTree(permissionSpec.getCustomData());
            existingCustomData.remove(CUSTOM_DATA_UPDATED_BY_FIELD);
            updatedCustomData.remove(CUSTOM_DATA_UPDATED_BY_FIELD);
            if (!existingCustomData.equals(updatedCustomData)) {
                throw new ForbiddenException("User is not allowed to edit custom data for permission " + permissionSpec.getDisplayName());
            }
            validate(permissionSpec);
            // The name always comes from the stored permission, so a manager cannot rename a
            // permission or trigger name generation.
            permissionSpec.name(permission.getName());
            ArgUtils.requireNonBlank(permissionSpec.getName(), PERMISSION_NAME_BLANK_ERROR);
            toUpdate.add(permissionFromSpec(permissionSpec, permission));
        }
        // Only updates are sent to storage, and only the update group of the result is notified
        // and returned.
        Map<SecurityChangeType, List<Permission>> upsertPermissions = permissionStorageService.upsertPermissions(Collections.emptyList(), toUpdate);
        List<Permission> permissions = upsertPermissions.get(update);
        // Update notifications here pass the existing permission of the same type as the previous
        // state, like the admin path.
        permissions.forEach(permission -> permissionChangeNotifier.notifyOnChange(permissionByType.get(permission.getResourceType()), permission, update));
        return permissions;
    }

    /**
     * Find a permission by its name.
     */
    @Override
    public Permission findPermissionByName(String name){
        log.trace("Find Permission By name, name={}, logged in={}", name, getLoggedInName());
        assertAuthorized();
        ArgUtils.requireNonBlank(name, PERMISSION_NAME_BLANK_ERROR);
        return permissionStorageService.findPermissionByName(name)
                .or(() -> projectPermissionService.findPermissionByName(name))
                .orElseThrow(() -> new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + name));
    }

    /**
     * A spec counts as blank when its custom data is blank and its actions are null, or both its
     * user-action and group-action maps are null or empty.
     */
    private boolean permissionIsBlank(PermissionSpec permission) {
        return org.apache.commons.lang3.StringUtils.isBlank(permission.getCustomData())
                && (permission.getActions() == null
                || (CollectionUtils.isEmpty(permission.getActions().getUserActions())
                && CollectionUtils.isEmpty(permission.getActions().getGroupActions())));
    }

    /**
     * Notifies every upserted permission, then deletes existing permissions whose resource type
     * was neither added nor updated. For example, if types A and B exist but only A comes back as
     * updated, B is deleted.
     */
    private void notifyChangesAndDeleteEmpty(Map<ResourceType, Permission> existingPermissions, Map<SecurityChangeType, List<Permission>> upsertedPermissions) {
        // Copy existingPermissions to be compared with the updated permissions
        HashMap<ResourceType, Permission> existingPermissionsCopy = Maps.newHashMap(existingPermissions);
        // Added permissions are notified with an empty previous state. Their type is removed from
        // the copy so it is not deleted below.
        upsertedPermissions.getOrDefault(add, Lists.newArrayList()).forEach(newPerm -> {
            permissionChangeNotifier.notifyOnChange(auditLogHelperService.getEmptyPerm(), newPerm, add);
            existingPermissionsCopy.remove(newPerm.getResourceType());
        });
        // Updates are notified with the matching existing permission as the previous state, looked
        // up from the copy before the type is removed.
        upsertedPermissions.getOrDefault(update, Lists.newArrayList()).forEach(newPerm -> {
            permissionChangeNotifier.notifyOnChange(existingPermissionsCopy.get(newPerm.getResourceType()), newPerm, update);
            existingPermissionsCopy.remove(newPerm.getResourceType());
        });
        // The remaining entries are passed by name to deletePermissionsByNames, which checks
        // authorization again and sends one delete notification for each permission it finds.
        if (!existingPermissionsCopy.isEmpty()) {
            List<String> permissionIds = existingPermissionsCopy.values().stream().map(Permission::getName).collect(Collectors.toList());
            deletePermissionsByNames(permissionIds);
        }
    }

    /**
     * The builder starts from the stored permission, so its name and other unlisted fields carry
     * over. Display name, resource type, service ID, custom data and actions are then overwritten
     * from the spec.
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
     * Find permissions by display name pattern.
     */
    @Override
    public Map<String, Set<Permission>> searchPermissionsByPattern(String displayNamePattern, String continueState, long limit, boolean descendingOrder) {
        log.trace("Find Permissions By pattern, pattern={}, logged in={}", displayNamePattern, getLoggedInName());
        // For example, a limit of 0 or -5 becomes 15.
        if (limit <= 0) {
            log.debug("limit of permissions search was: {}, setting to default value: {}", limit, DEFAULT_LIMIT);
            limit = DEFAULT_LIMIT;
        }
        if(isAdmin()){
            return permissionStorageService.searchPermissionsByPattern(displayNamePattern, continueState, limit, descendingOrder);
        }
        // Non-admins get an in-memory substring match over the permissions they manage, grouped by
        // display name. Here continueState, limit and descendingOrder are used only by the admin
        // branch.
        return getNonAdminManageablePermissions()
                .filter(permission -> permission.getDisplayName().contains(displayNamePattern))
                .collect(Collectors.groupingBy(Permission::getDisplayName, Collectors.toSet()));
    }

    /**
     * Find all permissions with names listed.
     */
    @Override
    public List<Permission> findPermissionsByNames(Collection<String> names){
        log.trace("Find Permission By name, name={}, logged in={}", names, getLoggedInName());
        assertAuthorized();
        ArgUtils.requireNonNull(names, PERMISSION_NAME_BLANK_ERROR);
        // Matches from the global store and the project service are concatenated without removing
        // duplicates.
        List<Permission> permissionsByNames = Stream.of(permissionStorageService.findPermissionsByNames(names), projectPermissionService.findPermissionByNames(names))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Not-found is thrown only when both sources return nothing. For example, names [a, b]
        // with only a found returns [a] without error.
        if (permissionsByNames.isEmpty()) {
            throw new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + names);
        }
        return permissionsByNames;
    }

    /**
     * Find a permission by its resource type and display name.
     */
    @Override
    public Permission findByResourceTypeAndDisplayName(ResourceType resourceType, String displayName) {
        log.trace("Find Permission By resource type={}, display name={}. logged in={}", resourceType, displayName, getLoggedInName());
        assertAuthorized();
        ArgUtils.requireNonNull(resourceType, "resource type cannot be null");
        ArgUtils.requireNonBlank(displayName, "Permission display name cannot be blank");
        // Only the global store is searched here, unlike findPermissionByName, which also falls
        // back to the project service.
        Optional<Permission> permission = permissionStorageService.findPermissionByResourceTypeAndDisplayName(resourceType, displayName);
        return permission.orElseThrow(() -> new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + displayName));
    }

    /**
     * Delete a permission by its name.
     */
    @Override
    public void deletePermissionByName(String name){
        log.trace("Delete Permission By name, name={}, logged in={}", name, getLoggedInName());
        assertAuthorized();
        ArgUtils.requireNonBlank(name, PERMISSION_NAME_BLANK_ERROR);
        // The permission is fetched before deletion so the notifier can receive its previous
        // state.
        Optional<Permission> permissionByName = permissionStorageService.findPermissionByName(name);
        boolean deleted = permissionStorageService.deletePermissionByName(name);
        // Not-found is thrown when storage reports no deletion, and also when the earlier lookup
        // came back empty.
        if(deleted && permissionByName.isPresent()){
            permissionChangeNotifier.notifyOnChange(permissionByName.get(), auditLogHelperService.getEmptyPerm(), delete);
        } else {
            throw new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + name);
        }
    }

    /**
     * Delete permissions by their names.
     */
    @Override
    public void deletePermissionsByNames(Collection<String> names){
        log.trace("Delete Permissions By names, names={}, logged in={}", names, getLoggedInName());
        assertAuthorized();
        // No blank-name check is done here. Permissions are loaded before deletion, and only those
        // found are notified.
        List<Permission> permissionsByName = permissionStorageService.findPermissionsByName(names);
        permissionStorageService.deletePermissionByIds(names);
        permissionsByName.forEach(permission -> permissionChangeNotifier.notifyOnChange(permission, auditLogHelperService.getEmptyPerm(), delete));
    }

    /**
     * Replace a permission entry by name.
     */
    @Override
    public Permission replace(PermissionSpec permissionSpec){
        log.trace("Create permission, permission={}, logged in={}", permissionSpec, getLoggedInName());
        assertAuthorized();
        validate(permissionSpec);
        // Unlike creation, replacing requires an explicit name, and the name must already exist;
        // no name is generated.
        ArgUtils.requireNonBlank(permissionSpec.getName(), PERMISSION_NAME_BLANK_ERROR);
        Optional<Permission> existingPermission = permissionStorageService.findPermissionByName(permissionSpec.getName());
        if(!existingPermission.isPresent()) {
            throw new PermissionNotFoundException(PERMISSION_NOT_FOUND_ERROR + permissionSpec.getName());
        }
        Permission permission = permissionFromSpec(permissionSpec, existingPermission.get());
        Permission newPerm = permissionStorageService.updatePermission(permission);
        permissionChangeNotifier.notifyOnChange(existingPermission.get(), newPerm, update);
        return newPerm;
    }

    /**
     * Generate a permission name if needed for permission creation.
     */
    private static void generateNameIfNeeded(PermissionSpec perm) {
        // Only blank names are replaced, so a caller-supplied name is kept even if it does not use
        // the service-ID prefix.
        if (StringUtils.isBlank(perm.getName())) {
            String name = perm.getServiceId() + NAME_DELIMITER + UUID.randomUUID().toString();
            perm.name(name);
            log.debug("generated name for permission: {}", name);
        }
    }

    /**
     * Get all permissions by service id and resource type.
     */
    @Override
    public Collection<Permission> findPermissionsByServiceIdAndResourceType(String serviceId, @Nullable ResourceType resourceType) {
        log.trace("Find permissions by service ID={}, resource type={}, logged in={}", serviceId, resourceType, getLoggedInName());
        assertAuthorized();
        ArgUtils.requireNonBlank(serviceId, "Service Id cannot be blank");
        // A null resource type means every permission of the service. Only the global store is
        // queried.
        if (Objects.isNull(resourceType)) {
            return permissionStorageService.findAllPermissionsByServiceId(ServiceId.fromFormattedName(serviceId));
        } else {
            return permissionStorageService.findAllPermissionsByServiceIdAndResourceType(ServiceId.fromFormattedName(serviceId), resourceType);
        }
    }

    /**
     * Get all permissions by resource type (globally and for the project).
     */
    @Override
    public Collection<Permission> findPermissionsByResourceType(@Nullable ResourceType resourceType) {
        log.trace("Find permissions by resource type={}, logged in={}", resourceType, getLoggedInName());
        assertAuthorized();
        // A null resource type returns every permission from both sources, concatenated without
        // removing duplicates.
        if (Objects.isNull(resourceType)) {
            return Stream.concat(
                    permissionStorageService.findAllPermissions().stream(),
                    projectPermissionService.findAllPermissions().stream()
            ).collect(Collectors.toList());
        } else {
            return Stream.concat(
                    permissionStorageService.findAllPermissionsByResourceType(resourceType).stream(),
                    projectPermissionService.findAllPermissionsByResourceType(resourceType).stream())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Get the last update time and date of permissions.
     */
    @Override
    public long permissionsLastUpdated() {
        log.trace("get last update time of permissions, logged in={}", getLoggedInName());
        assertAuthorized();
        // The later of the two stores' last-update values, so a change in either one advances the
        // result.
        return Math.max(permissionStorageService.getLastUpdated(), projectPermissionService.getLastUpdated());
    }

    /**
     * Find the permissions granted to any of the given users or groups.
     */
    @Override
    public Collection<Permission> findPermissionsByUserNamesOrGroupNames(List<String> userNames, List<String> groupNames) {
        log.trace("find permissions by {} user names or {} group names, logged in={}", userNames.size(), groupNames.size(), getLoggedInName());
        assertAuthorized();
        // Results of all four lookups are merged, and distinct() drops a permission that matched
        // through both a user and a group.
        return Stream.of(
                permissionStorageService.findPermissionsByUserNames(userNames),
                projectPermissionService.findPermissionsByUserNames(userNames),
                permissionStorageService.findPermissionsByGroupNames(groupNames),
                projectPermissionService.findPermissionsByGroupNames(groupNames))
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Get Manageable Permissions by display name and resource types.
     */
    @Override
    public Collection<Permission> findManageablePermissionsByDisplayName(String displayName, Collection<ResourceType> resourceTypeList) {
        log.trace("Find permissions by service display name={}, resource types={}, logged in={}", displayName, resourceTypeList, getLoggedInName());
        // Admins get every stored permission with this display name, filtered to the requested
        // resource types.
        if(isAdmin()){
            ArgUtils.requireNonBlank(displayName, PERMISSION_NAME_BLANK_ERROR);
            return permissionStorageService.findPermissionsByDisplayName(displayName).stream()
                    .filter(resourceType -> resourceTypeList.contains(resourceType.getResourceType()))
                    .collect(Collectors.toList());
        }
        // Non-admins get only permissions they manage, with an exact display-name match.
        // distinct() removes permissions reached through both a user and a group grant. This
        // method does not call assertAuthorized.
        return getNonAdminManageablePermissions()
                .filter(permission -> resourceTypeList.contains(permission.getResourceType()))
                .filter(permission -> permission.getDisplayName().equals(displayName))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Builds the set of permissions the caller manages. It combines the caller's own manage
     * grants, consulted only when the authentication service says user permissions apply, with the
     * manage grants of the caller's additional groups. The returned stream can be consumed only
     * once.
     */
    private Stream<Permission> getNonAdminManageablePermissions() {
        Stream<Permission> userManagePermissions = Stream.empty();
        if (authenticationService.userPermissionsApply()) {
            userManagePermissions = permissionStorageService.getUserManagePermissions(getLoggedInName()).values().stream().flatMap(Collection::stream);
        }
        Stream<Permission> permissionsFromAdditionalGroups = permissionStorageService.getGroupsManagePermissions(authenticationService.additionalGroups()).stream();
        return Stream.concat(userManagePermissions, permissionsFromAdditionalGroups);
    }

    // *********************************** private helper methods ***********************************

    private void validate(PermissionSpec permissionSpec) {
        // These are the minimum fields every write path requires. A blank name is allowed here
        // because create generates one and the other paths check names separately.
        ArgUtils.requireNonBlank(permissionSpec.getDisplayName(), "Permission display name cannot be blank");
        ArgUtils.requireNonNull(permissionSpec.getResourceType(), "Permission resource type name cannot be null");
        ArgUtils.requireNonBlank(permissionSpec.getServiceId(), "Permission service ID cannot be blank");
    }

    /**
     * Flattens the user and group maps into one PermissionAction per principal and action. For
     * example, a user mapped to [A, B] gives two user entries. Both groups are collected into
     * sets, so equal entries collapse.
     */
    private Set<PermissionAction> toPermissionActions(PermissionActionsSpec actions) {
        Map<String, List<Action>> actionsByUser = actions.getUserActions();
        Set<PermissionAction> permissionActions = actionsByUser.keySet().stream()
                .map(user -> actionsByUser.get(user)
                        .stream()
                        .map(action -> PermissionActionImpl.builder()
                                .user(user)
                                .action(action)
                                .build())
                        .collect(Collectors.toList()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        Map<String, List<Action>> actionsByGroup = actions.getGroupActions();
        permissionActions.addAll(actionsByGroup.keySet().stream()
                .map(group -> actionsByGroup.get(group)
                        .stream()
                        .map(action -> PermissionActionImpl.builder()
                                .group(group)
                                .action(action)
                                .build())
                        .collect(Collectors.toList()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));
        return permissionActions;
    }

    private boolean isAdmin(){
        // Admin status here means being an admin of the project literally named "default".
        return projectAdminAuthenticator.isLoggedInProjectAdmin("default");
    }

    private void assertAuthorized() {
        // Passes for a service admin. Otherwise the failure is recovered by asserting admin of the
        // "default" project. If that assertion also throws, the failure is kept in the Try, and
        // get() throws it.
        Try.run(authorizationService::assertServiceAdmin)
                .recover(t -> {
                    projectAdminAuthenticator.assertLoggedInProjectAdmin("default");
                    return null;
                }).get();
    }

    private String getLoggedInName() {
        return authenticationService.getLoggedInPrincipal().getName();
    }

}
