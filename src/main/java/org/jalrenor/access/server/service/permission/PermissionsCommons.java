package org.jalrenor.access.server.service.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.audit.security.AuditLogHelperService;
import org.jalrenor.access.server.model.converter.LegacyPermissionConverter;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.db.PermissionStorageService;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.springframework.stereotype.Service;

/**
 * Handles changes in permission requests and announces them to the notifier.
 */
@Service
public class PermissionsCommons {

    private final PermissionStorageService permissionStorageService;
    private final PermissionChangeNotifier permissionChangeNotifier;
    private final LegacyPermissionConverter permissionConverter;
    private final AuditLogHelperService auditLogHelperService;

    public PermissionsCommons(PermissionStorageService permissionStorageService, PermissionChangeNotifier permissionChangeNotifier, LegacyPermissionConverter permissionConverter,
                              AuditLogHelperService auditLogHelperService) {
        this.permissionStorageService = permissionStorageService;
        this.permissionChangeNotifier = permissionChangeNotifier;
        this.permissionConverter = permissionConverter;
        this.auditLogHelperService = auditLogHelperService;
    }

    /**
     * Compare to maps by keys. if they present in target but value changed return in the map with the value from source
     *
     * @param source map to get the keys and values from
     * @param target map to compare the values against
     * @param <T>    the value type
     * @return map with the entries from source whose value differs in target
     */
    public static <T> Map<String, T> getChanged(Map<String, T> source, Map<String, T> target) {
        // A null on either side gives an empty immutable map, so nothing counts as changed.
        if (source == null || target == null) {
            return Map.of();
        }
        // Keys only in source are skipped here; leftJoin reports those.
        return source.entrySet().stream().filter(t -> target.containsKey(t.getKey()))
                .filter(t -> !target.get(t.getKey()).equals(t.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Compare to maps by keys. and return all the keys from source that are not are not present in target keys
     *
     * @param source map to get the keys from
     * @param target map to get the keys from
     * @param <T>    the value type
     * @return map with keys from source that are not present in target
     */
    public static <T> Map<String, T> leftJoin(Map<String, T> source, Map<String, T> target) {
        if (source == null) {
            return Map.of();
        }
        // With no target, every source entry is new, and source itself is returned rather than a
        // copy.
        if (target == null) {
            return source;
        }
        return source.entrySet().stream().filter(t -> !target.containsKey(t.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Update targets in an existing resource.
     *
     * @param resource               non null
     * @param originalPermission     non null original permissions
     * @param loggedInName           non null
     * @param isV1OldTargetPathsUndo passed through to the storage service
     * @param modifiedMillis         the permission's new modified time
     */
    public void upsertTargets(Resource resource, Permission originalPermission, String loggedInName, boolean isV1OldTargetPathsUndo, Long modifiedMillis) {
        // The resource type must already exist in the original permission, or the next line
        // throws.
        Resource originalResource = originalPermission.getResources().get(resource.getResourceType());
        // Keys in both maps with different values are changed. Example: original {a:X, b:Y},
        // request {b:Z, c:W} gives changed {b:Z}, new {c:W}, removed {a:X}.
        Map<String, TargetPatterns> newTargets = leftJoin(resource.getTargets(), originalResource.getTargets());
        Map<String, TargetPatterns> removedTargets = leftJoin(originalResource.getTargets(), resource.getTargets());
        permissionStorageService.updatePermissionTargetsByResource(originalPermission.getName(), resource.getResourceType(),
                loggedInName, getChanged(resource.getTargets(), originalResource.getTargets()), newTargets, removedTargets, isV1OldTargetPathsUndo, modifiedMillis);
    }

    /**
     * Splits the users and groups into changed, new and deleted entries by name, as upsertTargets
     * does for targets. Only the entry sets are computed here; the timestamps go to storage
     * unchanged.
     */
    public void upsertActions(String permissionName, String resourceType, Actions originalActions, Actions actions, String loggedInName, long modifiedMillis, Long dbModifiedForOptimisticLock) {
        Map<String, Set<Action>> changedUserActions = getChanged(actions.getUsers(), originalActions.getUsers());
        Map<String, Set<Action>> changedGroupActions = getChanged(actions.getGroups(), originalActions.getGroups());

        Map<String, Set<Action>> newUserActions = leftJoin(actions.getUsers(), originalActions.getUsers());
        Map<String, Set<Action>> newGroupActions = leftJoin(actions.getGroups(), originalActions.getGroups());

        Map<String, Set<Action>> deletedUserActions = leftJoin(originalActions.getUsers(), actions.getUsers());
        Map<String, Set<Action>> deletedGroupActions = leftJoin(originalActions.getGroups(), actions.getGroups());

        permissionStorageService.updatePermissionActions(permissionName, resourceType, loggedInName, changedUserActions, newUserActions,
                deletedUserActions, changedGroupActions, newGroupActions, deletedGroupActions, modifiedMillis, dbModifiedForOptimisticLock);
    }

    /**
     * Update actions on exists resource, if resource does not exist create new resource.
     *
     * @param resource           non null
     * @param originalPermission non null
     * @param loggedInName       non null
     */
    public void upsertActions(Resource resource, Permission originalPermission, String loggedInName, long modifiedMillis, Long dbModifiedForOptimisticLock) {
        Resource originalResource = originalPermission.getResources().get(resource.getResourceType());
        // A resource type missing from the original is compared against an empty Actions, so every
        // user and group in the request counts as new and nothing counts as changed or removed.
        Actions originalActions = (originalResource == null) ? Actions.builder().build() : originalResource.getActions();
        Actions actions = resource.getActions();
        upsertActions(originalPermission.getName(), resource.getResourceType(), originalActions, actions, loggedInName,
                modifiedMillis, dbModifiedForOptimisticLock);
    }

    /**
     * Converts the permission before and after applying the given resource to the old permission format
     * and announces the changes.
     *
     * @param resourceSpec             the resource what changed
     * @param modified                 the permission's modified time after the change
     * @param permissionAfterInsertion the permission the resource is applied to
     */
    public void notifyUpsertChanges(Resource resourceSpec, Long modified, Permission permissionAfterInsertion) {
        // this resource will be sent to notifier as the new changed resource
        Map<String, Resource> newResourceMap = new HashMap<>(permissionAfterInsertion.getResources());
        newResourceMap.put(resourceSpec.getResourceType(), resourceSpec);
        Permission changedPermission = permissionAfterInsertion.toBuilder()
                .modified(modified)
                .resources(newResourceMap)
                .build();

        // filter by selected resource type all the old permission changes
        List<org.jalrenor.access.server.model.Permission> originalPermissions = permissionConverter.toLegacy(permissionAfterInsertion).stream()
                .filter(p -> resourceTypeEquals(resourceSpec, p))
                .toList();
        List<org.jalrenor.access.server.model.Permission> changedPermissions = permissionConverter.toLegacy(changedPermission).stream()
                .filter(p -> resourceTypeEquals(resourceSpec, p))
                .toList();

        notifyUpsertChanges(originalPermissions, changedPermissions);
    }

    /**
     * Announces the changes between two collections of permissions in the old permission format.
     * The permission name and resource type determine if this a new permission, a deleted one or one that was there before and was changed.
     *
     * @param originalPermissions the old permission format before upsert
     * @param changedPermissions  the old permission format after upsert
     */
    public void notifyUpsertChanges(Collection<org.jalrenor.access.server.model.Permission> originalPermissions,
                                    Collection<org.jalrenor.access.server.model.Permission> changedPermissions) {
        // Null collections are rejected, while two empty ones are a no-op.
        if (originalPermissions == null || changedPermissions == null) {
            throw new IllegalArgumentException("Permissions lists must not be null");
        }
        if (originalPermissions.isEmpty() && changedPermissions.isEmpty()) {
            return;
        }
        Set<org.jalrenor.access.server.model.Permission> permissionNamesToDelete = new HashSet<>();
        Set<org.jalrenor.access.server.model.Permission> permissionNamesToAdd = new HashSet<>();
        Set<Pair<org.jalrenor.access.server.model.Permission, org.jalrenor.access.server.model.Permission>> permissionNamesToUpsert = new HashSet<>();
        filterPermissionsToEvents(originalPermissions, changedPermissions, permissionNamesToDelete, permissionNamesToAdd, permissionNamesToUpsert);

        List<PermissionChangeNotifier.PermissionChange> deleteChanges = new ArrayList<>(permissionNamesToDelete.size());
        // A delete is reported as the old permission becoming the empty permission. An add is the
        // reverse.
        permissionNamesToDelete.forEach(p -> deleteChanges.add(new PermissionChangeNotifier.PermissionChange(p, auditLogHelperService.getEmptyPerm(), SecurityChangeType.delete)));

        List<PermissionChangeNotifier.PermissionChange> addChanges = new ArrayList<>(permissionNamesToAdd.size());
        permissionNamesToAdd.forEach(p -> addChanges.add(new PermissionChangeNotifier.PermissionChange(auditLogHelperService.getEmptyPerm(), p, SecurityChangeType.add)));

        List<PermissionChangeNotifier.PermissionChange> upsertChanges = new ArrayList<>(permissionNamesToUpsert.size());
        permissionNamesToUpsert.forEach(perms -> upsertChanges.add(new PermissionChangeNotifier.PermissionChange(perms.getKey(), perms.getValue(), SecurityChangeType.update)));

        // Deletes go out before adds and updates, each in its own call.
        permissionChangeNotifier.notifyOnChangesOnce(deleteChanges, false);
        permissionChangeNotifier.notifyOnChangesOnce(addChanges, false);
        permissionChangeNotifier.notifyOnChangesOnce(upsertChanges, false);
    }

    public boolean shouldWritePermissionToMapper(Collection<org.jalrenor.access.server.model.Permission> originalPermissions,
                                                 Collection<org.jalrenor.access.server.model.Permission> newPermissions) {
        Set<org.jalrenor.access.server.model.Permission> permissionsToDelete = new HashSet<>();
        Set<org.jalrenor.access.server.model.Permission> permissionsToAdd = new HashSet<>();
        Set<Pair<org.jalrenor.access.server.model.Permission, org.jalrenor.access.server.model.Permission>> permissionsToUpsert = new HashSet<>();

        filterPermissionsToEvents(originalPermissions, newPermissions, permissionsToDelete, permissionsToAdd, permissionsToUpsert);

        // True only when at least one permission is removed and at least one is also added or
        // updated. A pure add, a pure update or a pure delete returns false.
        return !permissionsToDelete.isEmpty() && (!permissionsToAdd.isEmpty() || !permissionsToUpsert.isEmpty());
    }

    private void filterPermissionsToEvents(Collection<org.jalrenor.access.server.model.Permission> originalPermissions,
                                           Collection<org.jalrenor.access.server.model.Permission> newPermissions,
                                           Set<org.jalrenor.access.server.model.Permission> permissionsToDelete,
                                           Set<org.jalrenor.access.server.model.Permission> permissionsToAdd,
                                           Set<Pair<org.jalrenor.access.server.model.Permission, org.jalrenor.access.server.model.Permission>> permissionsToUpsert) {
        // Events are decided by (name, resource type) pairs. The permission for a pair is then
        // looked up by name and resource type, taking the first match.
        Set<Pair<String, ResourceType>> originalNameResourcePairs = originalPermissions.stream().map(p -> Pair.of(p.getName(), p.getResourceType())).collect(Collectors.toSet());
        Set<Pair<String, ResourceType>> newNameResourcePairs = newPermissions.stream().map(p -> Pair.of(p.getName(), p.getResourceType())).collect(Collectors.toSet());
        // all the pairs in old names that are not in new names should be deleted
        permissionsToDelete.addAll(originalNameResourcePairs.stream()
                .filter(p -> !newNameResourcePairs.contains(p))
                .map(pair -> getPermissionByNameAndType(originalPermissions, pair))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet()));

        // A pair present on both sides becomes an update, even when the permission content is
        // unchanged.
        permissionsToUpsert.addAll(originalNameResourcePairs.stream()
                .filter(newNameResourcePairs::contains)
                .map(pair -> Pair.of(getPermissionByNameAndType(originalPermissions, pair), getPermissionByNameAndType(newPermissions, pair)))
                .filter(p -> p.getKey() != null && p.getValue() != null)
                .collect(Collectors.toSet()));

        // all the pairs in new names that are not in old names should be added
        permissionsToAdd.addAll(newNameResourcePairs.stream()
                .filter(p -> !originalNameResourcePairs.contains(p))
                .map(pair -> getPermissionByNameAndType(newPermissions, pair))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet()));
    }

    @Nullable
    private static org.jalrenor.access.server.model.Permission getPermissionByNameAndType(Collection<org.jalrenor.access.server.model.Permission> permissions,
                                                                                          Pair<String, ResourceType> nameAndType) {
        return permissions.stream()
                .filter(p -> p.getName().equals(nameAndType.getKey()) && Objects.equals(p.getResourceType(), nameAndType.getValue()))
                .findFirst()
                .orElse(null);
    }

    private boolean resourceTypeEquals(Resource resourceSpec, org.jalrenor.access.server.model.Permission permission) {
        Optional<ResourceType> resourceTypeFromSpecOptional = permissionConverter.toLegacyResourceType(resourceSpec.getResourceType());
        return resourceTypeFromSpecOptional
                .filter(resourceType -> permission.getResourceType().equals(resourceType))
                .isPresent();
    }
}
