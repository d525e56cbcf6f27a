/*
 * Applies permission changes arriving from another node to local storage and supplies local
 * permissions for federation, filling in the FederationProviderBase hooks for lookup, batching,
 * create, replace, merge and delete. Each permission is matched under two keys, its name and its
 * display name joined with a resource-type label, and an incoming permission is created only when
 * neither key is already stored. Before any write, every action's user or group principal must
 * resolve through the caching repos, otherwise EntityMissingDependenciesException is thrown. The
 * merge path rebuilds the action set from the field-level diff, and updates rejected with an
 * optimistic-lock error are handed back to the caller.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import com.nimbusds.jose.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.exception.OptimisticLockException;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.mapping.cache.UserCachingRepo;
import org.jalrenor.access.server.model.mapping.enrich.PermissionEnricher;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.communication.federation.exception.EntityMissingDependenciesException;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.permission.LegacyPermissionsService;
import org.jalrenor.common.config.diff.DataDiff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * PermissionFederationProvider for provide state and update on request change from another node.
 */

@Component
public class PermissionFederationProvider extends FederationProviderBase<Permission> {

    /**
     * Prefix of diff field names that refer to the actions collection; any diff whose field name
     * starts with it counts as an action change.
     */
    private static final String ACTIONS_FIELD_NAME = "actions";
    /**
     * Second accepted ending for action diff field names: extractActionsFromDiff matches names
     * ending in the suffix itself or in the suffix followed by this text.
     */
    private static final String FULLY_REMOVED_ACTION_SUFFIX = "=null";
    private static final Logger log = LoggerFactory.getLogger(PermissionFederationProvider.class);
    private final LegacyPermissionsService legacyPermissionsService;
    private final UserCachingRepo userCachingRepo;
    private final GroupCachingRepo groupCachingRepo;

    @Autowired
    public PermissionFederationProvider(UserCachingRepo userCachingRepo,
                                        GroupCachingRepo groupCachingRepo,
                                        AccessInternalConfigurationService configurationService,
                                        Collection<PermissionEnricher> enrichers,
                                        LegacyPermissionsService permissionsService) {
        // Passes null as the id extractor and Permission::getModified as the timestamp source; the
        // key function is registered separately through setKey below.
        super(configurationService, Permission.class, PermissionImpl.class, null, Permission::getModified, true, enrichers);
        this.groupCachingRepo = groupCachingRepo;
        legacyPermissionsService = permissionsService;
        // Registers permKeys, so every permission is keyed both by name and by display name plus
        // resource type.
        setKey(this::permKeys);
        this.userCachingRepo = userCachingRepo;
    }

    /**
     * A null permission yields an empty key list instead of throwing.
     */
    private List<String> permKeys(Permission permission) {
        return permission == null ? Collections.emptyList() : List.of(permission.getName(), getPairConcat(permission));
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.permissions;
    }

    @Override
    protected void deleteEntity(Permission entity) {
        // Deletion goes by name only; the false flag is passed through unchanged.
        legacyPermissionsService.deletePermissionByNameAnonymous(entity.getName(), false);
    }

    @Override
    protected void createNotExisting(List<Permission> notExistEntities, Map<String, Permission> dbEntities) {
        log.debug("federation: create non existing: {}", notExistEntities);
        // distinct drops incoming duplicates by equals, and the two filters skip any permission
        // whose name or display-name key already exists in dbEntities. Each remaining permission
        // is dependency-checked and created; a missing principal throws and stops the stream, so
        // later permissions are not created.
        notExistEntities.stream()
                .distinct()
                .filter(p -> !dbEntities.containsKey(p.getName()))
                .filter(p -> !dbEntities.containsKey(getPairConcat(p)))
                .forEach(perm -> verifyDependenciesAndApply(perm, legacyPermissionsService::createFederated));
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<Permission>> existEntities) {
        log.debug("federation: update existing: {}", existEntities);
        // Replaces each stored permission with the incoming entity as it is, without merging
        // actions.
        existEntities.forEach(change -> verifyDependenciesAndApply(change.getEntity(), legacyPermissionsService::replaceForFederation));
    }

    @Override
    protected List<Permission> updateExistingWithMerge(List<DbEntityWithFederationChange<Permission>> existEntities) {
        // Each change is merged, paired with the stored entity's modified time, and written
        // through replaceForFederation with that time. Successful writes map to null and are
        // dropped, so only names rejected with OptimisticLockException are collected.
        List<String> failedPermissions = existEntities.stream()
                .map(change -> Pair.of(mergeAndUpdatePermission(change), change.getDbEntity().getModified()))
                .map(pair -> verifyDependenciesAndApplyWithOptimisticLock(pair.getLeft(), perm -> legacyPermissionsService.replaceForFederation(perm, pair.getRight())))
                .filter(Objects::nonNull)
                .toList();

        // Maps failed names back to the original incoming entities rather than the merged ones,
        // matching on the stored entity's name, so the caller gets back what it sent.
        return existEntities.stream()
                .filter(change -> failedPermissions.contains(change.getDbEntity().getName()))
                .map(DbEntityWithFederationChange::getEntity)
                .toList();
    }

    /**
     * Builds from the incoming data, swaps in the merged action set and keeps the later modified
     * time; incoming 100 against stored 150 gives 150.
     */
    protected Permission mergeAndUpdatePermission(DbEntityWithFederationChange<Permission> permissionChange) {
        log.debug("federation: mergeAndUpdatePermission: {}", permissionChange);
        List<DataDiff<?>> changeDiff = permissionChange.getChange().getDiffs();
        Permission permission = (Permission) permissionChange.getChange().getData();
        Permission dbPermission = permissionChange.getDbEntity();

        return PermissionImpl
                .buildFrom(permission)
                .actions(getActions(changeDiff, permission, dbPermission))
                .modified(Math.max(permission.getModified(), dbPermission.getModified()))
                .build();
    }

    private Set<PermissionAction> getActions(List<DataDiff<?>> changeDiff,
                                             Permission permission,
                                             Permission dbPermission) {
        // A null diff counts as no action change.
        boolean isActionChanged = changeDiff != null && changeDiff.stream().anyMatch(diff -> diff.getFieldName().startsWith(ACTIONS_FIELD_NAME));
        if (isActionChanged) {
            log.debug("Found permission action change in diff");
            PermissionsActionsDiff diff = getPermissionsActionsDiff(changeDiff);
            // Added actions are taken from the incoming permission and deleted actions from the
            // stored one, since each exists only on its own side.
            List<? extends PermissionAction> addedActions = getAddedOrDeletedActions(
                    permission.getActions(), diff.addedUserActionsNames(), diff.addedGroupActionsNames());
            List<? extends PermissionAction> deletedActions = getAddedOrDeletedActions(
                    dbPermission.getActions(), diff.deletedUserActionsNames(), diff.deletedGroupActionsNames());
            log.debug("For permission - {}, found added actions - {}, deleted actions - {}",
                    permission.getName(), addedActions, deletedActions);

            // Starts from the stored set so local actions the diff does not mention survive, then
            // adds before removing, so an action listed both ways ends up removed. Stored {u1:A,
            // u2:B} with u3:A added and u2:B deleted gives {u1:A, u3:A}.
            Set<PermissionAction> updatedActions = new HashSet<>(dbPermission.getActions());
            updatedActions.addAll(addedActions);
            deletedActions.forEach(updatedActions::remove);
            log.trace("For permission - {}, updated actions - {}", permission.getName(), updatedActions);
            return updatedActions;
        } else {
            log.debug("No permission action change in diff, reading from db");
            // When the incoming diff leaves actions alone, the incoming and stored permissions are
            // compared locally; if their actions differ, the stored set is kept so local action
            // changes are not overwritten.
            List<DataDiff<?>> localDiff = FederationProviderUtils.getDiffs(PermissionImpl.class, permission, dbPermission);
            boolean isDbPermissionContainNewActions = localDiff != null && localDiff.stream().anyMatch(diff -> diff.getFieldName().startsWith(ACTIONS_FIELD_NAME));
            if (isDbPermissionContainNewActions) {
                // The local diff is parsed only for this message, so the work is skipped unless
                // debug logging is on.
                if (log.isDebugEnabled()) {
                    PermissionsActionsDiff localActionsDiff = getPermissionsActionsDiff(localDiff);
                    log.debug(String.format("Found new actions in db for permission - %s, actions - %s",
                            permission.getName(), localActionsDiff));
                }
                return new HashSet<>(dbPermission.getActions());
            }
            // Actions match on both sides, so a copy of the incoming set is returned.
            return new HashSet<>(permission.getActions());
        }
    }

    /**
     * Uses only field names; each of the four maps goes from principal name to the set of actions.
     */
    private PermissionsActionsDiff getPermissionsActionsDiff(List<DataDiff<?>> changeDiff) {
        List<String> listOfChanges = changeDiff.stream().map(DataDiff::getFieldName).toList();
        Map<String, Set<Action>> addedUserActionsNames = extractActionsFromDiff(listOfChanges, PermissionPrincipalType.USER, "new");
        Map<String, Set<Action>> addedGroupActionsNames = extractActionsFromDiff(listOfChanges, PermissionPrincipalType.GROUP, "new");
        Map<String, Set<Action>> deletedUserActionsNames = extractActionsFromDiff(listOfChanges, PermissionPrincipalType.USER, "deleted");
        Map<String, Set<Action>> deletedGroupActionsNames = extractActionsFromDiff(listOfChanges, PermissionPrincipalType.GROUP, "deleted");
        return new PermissionsActionsDiff(addedUserActionsNames, addedGroupActionsNames, deletedUserActionsNames, deletedGroupActionsNames);
    }

    private List<? extends PermissionAction> getAddedOrDeletedActions(Set<? extends PermissionAction> actions,
                                                                      Map<String, Set<Action>> userActionsNames,
                                                                      Map<String, Set<Action>> groupActionsNames) {
        // Keeps only actions whose principal type, principal and action all appear in the map for
        // that type.
        return actions.stream().filter(action -> containsAction(groupActionsNames, userActionsNames, action)).toList();
    }

    private boolean containsAction(Map<String, Set<Action>> groupActionsNames, Map<String, Set<Action>> userActionsNames, PermissionAction action) {
        // && binds tighter than ||, so each line is a full check for one principal type; any other
        // type matches nothing.
        return action.getPrincipalType() == PermissionPrincipalType.USER && userActionsNames.containsKey(action.getPrincipal()) && userActionsNames.get(action.getPrincipal()).contains(action.getAction()) ||
                action.getPrincipalType() == PermissionPrincipalType.GROUP && groupActionsNames.containsKey(action.getPrincipal()) && groupActionsNames.get(action.getPrincipal()).contains(action.getAction());
    }

    /**
     * Returns the permission name on OptimisticLockException and null on success;
     * EntityMissingDependenciesException still propagates to the caller.
     */
    private String verifyDependenciesAndApplyWithOptimisticLock(Permission perm, UnaryOperator<Permission> permissionApplier) {
        try {
            verifyDependenciesAndApply(perm, permissionApplier);
            return null;
        } catch (OptimisticLockException e) {
            log.debug("Unable to update permission - {}", perm.getName(), e);
            return perm.getName();
        }
    }

    private void verifyDependenciesAndApply(Permission perm, UnaryOperator<Permission> permissionApplier) {
        // All actions are checked before the applier runs, so a permission with any unresolvable
        // principal is never written.
        perm.getActions().stream().
                filter(a -> !isValidUserGroup(a))
                .findFirst()
                .ifPresent(a -> {
                    throw new EntityMissingDependenciesException("Permission dependencies are missing for " + a.getPrincipal());
                });
        permissionApplier.apply(perm);
    }

    private boolean isValidUserGroup(PermissionAction permissionAction) {
        return switch (permissionAction.getPrincipalType()) {
            // A principal is present when its name resolves to an id in the cached repo.
            case USER -> userCachingRepo.getUserIdByName(permissionAction.getPrincipal()).isPresent();
            case GROUP -> groupCachingRepo.getGroupIdByName(permissionAction.getPrincipal()).isPresent();
            // Any other principal type throws IllegalStateException instead of being counted as
            // missing.
            default ->
                    throw new IllegalStateException("Unexpected principle type " + permissionAction.getPrincipalType() + " for " + permissionAction.getPrincipal());
        };
    }

    @Override
    public Collection<Permission> findAll() {
        return legacyPermissionsService.findAllLegacyPermissions();
    }

    @Override
    protected Map<String, Permission> findDbEntities(List<Permission> entities) {
        // Looks up by the set of incoming names, so duplicates collapse; the result is keyed by
        // name only. Collectors.toMap throws IllegalStateException if two returned permissions
        // share a name.
        Collection<Permission> permissionsByNames = legacyPermissionsService.findLegacyPermissionsByLegacyNames(entities.stream()
                .map(Permission::getName)
                .collect(Collectors.toSet()));
        log.trace("federation: entities from db: {}", permissionsByNames);
        return permissionsByNames
                .stream()
                .collect(Collectors.toMap(Permission::getName, Function.identity()));
    }

    @Override
    protected Collection<Permission> getBatch(Permission cursor, Long limit, boolean descendingOrder) {
        // Pages by name, with the cursor's name as the marker and an empty marker for the first
        // page; Math.toIntExact throws ArithmeticException if the limit does not fit in an int.
        String marker = cursor == null ? "" : cursor.getName();
        return legacyPermissionsService.findPermissionsByPattern(null, descendingOrder, marker, Math.toIntExact(limit));
    }

    private String getPairConcat(Permission p) {
        // REPO is labelled "artifact" and other types use their key; display name "docs" with REPO
        // gives "docs_artifact".
        return p.getDisplayName() + "_" + (p.getResourceType().equals(ResourceType.REPO) ? "artifact" : p.getResourceType().getKey());
    }

    protected Map<String, Set<Action>> extractActionsFromDiff(List<String> fieldNames, PermissionPrincipalType principleType, String suffix) {
        return fieldNames.stream()
                .filter(fieldName -> fieldName.startsWith("actions\u00bb"))
                .filter(fieldName -> fieldName.endsWith(suffix) || fieldName.endsWith(suffix + FULLY_REMOVED_ACTION_SUFFIX))
                .map(field -> field.split("\u00bb"))
                .filter(parts -> parts.length == 3)
                .map(parts -> parts[1])
                .filter(entity -> entity.contains("(" + principleType + "):"))
                .map(entity -> entity.replace("(" + principleType + ")", ""))
                .map(field -> field.split(":"))
                .collect(Collectors.toMap(
                        part -> part[0],
                        part -> Set.of(Action.valueOf(part[1])),
                        (existingActions, newActions) -> {
                            // Set.of is immutable, so repeated entries for the same principal are
                            // merged into a new HashSet holding the union.
                            Set<Action> mergedActions = new HashSet<>(existingActions);
                            mergedActions.addAll(newActions);
                            return mergedActions;
                        }
                ));
    }

}
