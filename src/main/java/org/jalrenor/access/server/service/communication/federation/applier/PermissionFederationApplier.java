/*
 * Applies federated permission changes through LegacyPermissionsService. Each permission has two
 * keys: its name, and its display name joined to a resource-type key. Creation skips any incoming
 * permission for which either key is already present in the db map. Before any create or replace,
 * every action's user or group principal must resolve through the caching repos, otherwise
 * EntityMissingDependenciesException stops the write. The merge path rebuilds the action set from
 * the change's field-level diff against the db actions and replaces the permission, using the db
 * timestamp as the expected version. Names that hit an optimistic lock are collected, and the
 * incoming entities for those names are returned.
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

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.audit.security.providers.SecurityPermissionEventLogProvider;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PermissionFederationApplier extends FederationEntityApplierBase<Permission> {

    /**
     * Any diff field whose name starts with this prefix is treated as an action change.
     */
    private static final String ACTIONS_FIELD_NAME = "actions";
    /**
     * extractActionsFromDiff accepts field names ending in "new" or "deleted" either bare or
     * followed by this text.
     */
    private static final String FULLY_REMOVED_ACTION_SUFFIX = "=null";
    private final LegacyPermissionsService legacyPermissionsService;
    private final UserCachingRepo userCachingRepo;
    private final GroupCachingRepo groupCachingRepo;
    private final Collection<PermissionEnricher> enrichers;

    @Autowired
    public PermissionFederationApplier(UserCachingRepo userCachingRepo,
                                       GroupCachingRepo groupCachingRepo,
                                       AccessInternalConfigurationService configurationService,
                                       LegacyPermissionsService permissionsService,
                                       SecurityPermissionEventLogProvider auditLogProvider,
                                       Collection<PermissionEnricher> enrichers) {
        // No key extractor can be given here, because a method reference on this cannot be used
        // before super() returns. setKey installs it below.
        super(configurationService, Permission.class, PermissionImpl.class, null, Permission::getModified, true, auditLogProvider);
        this.groupCachingRepo = groupCachingRepo;
        this.legacyPermissionsService = permissionsService;
        // Each permission gets two keys for the base class, built by permKeys.
        setKey(this::permKeys);
        this.userCachingRepo = userCachingRepo;
        this.enrichers = enrichers;
    }

    private List<String> permKeys(Permission permission) {
        // The key list is the name plus the pair string. For example, display name "build" with
        // resource type REPO gives [name, "build_artifact"]. A null permission gives an empty
        // list.
        return permission == null ? Collections.emptyList() : List.of(permission.getName(), getPairConcat(permission));
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.permissions;
    }

    @Override
    protected void deleteEntity(Permission entity) {
        legacyPermissionsService.deletePermissionByNameAnonymous(entity.getName(), false);
    }

    @Override
    protected void createNotExisting(List<Permission> notExistEntities, Map<String, Permission> dbEntities) {
        log.debug("federation: create non existing: {}", notExistEntities);
        // distinct() drops equal duplicates in the batch. A permission is created only when
        // neither its name nor its pair string is a key of dbEntities, and each survivor passes
        // the dependency check before createFederated.
        notExistEntities.stream().distinct()
                .filter(p -> !dbEntities.containsKey(p.getName()))
                .filter(p -> !dbEntities.containsKey(getPairConcat(p)))
                .forEach(perm -> verifyDependenciesAndApply(perm, legacyPermissionsService::createFederated));
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<Permission>> existEntities) {
        log.debug("federation: update existing: {}", existEntities);
        // An EntityMissingDependenciesException thrown for one change escapes forEach, so later
        // changes in the list are not applied.
        existEntities.forEach(perm -> verifyDependenciesAndApply(perm.getEntity(), legacyPermissionsService::replaceForFederation));
    }

    @Override
    protected List<Permission> updateExistingWithMerge(List<DbEntityWithFederationChange<Permission>> existEntities) {
        // Each change is merged and then replaced, passing the db entity's modified time so that a
        // concurrent local change triggers OptimisticLockException. Successful writes yield null
        // and are filtered out, leaving only the failed names. Other exceptions propagate.
        List<String> failedPermissions = existEntities.stream()
                .map(change -> Pair.of(mergeAndUpdatePermission(change), change.getDbEntity()))
                .map(pair -> verifyDependenciesAndApplyWithOptimisticLock(pair.getLeft(), (perm) ->
                        legacyPermissionsService.replaceForFederation(perm, pair.getRight().getModified())))
                .filter(Objects::nonNull)
                .toList();

        // Failed names are matched against db entity names, and the original incoming entities are
        // returned, not the merged ones.
        return existEntities.stream()
                .filter(change -> failedPermissions.contains(change.getDbEntity().getName()))
                .map(DbEntityWithFederationChange::getEntity)
                .toList();
    }

    protected Permission mergeAndUpdatePermission(DbEntityWithFederationChange<Permission> permissionChange){
        log.debug("federation: mergeAndUpdatePermission: {}", permissionChange);
        List<DataDiff<?>> changeDiff = permissionChange.getChange().getDiffs();
        Permission permission = permissionChange.getChange().getData();
        Permission dbPermission = permissionChange.getDbEntity();

        // The result keeps the incoming data but swaps in the merged actions and the later of the
        // two timestamps. For example, incoming modified 100 and db modified 150 give 150.
        return PermissionImpl.buildFrom(permission)
                .actions(getActions(changeDiff, permission, dbPermission))
                .modified(Math.max(permission.getModified(), dbPermission.getModified()))
                .build();
    }

    /**
     * Returns merged permission actions:
     * 1. If the incoming change carries an actions diff, apply the added and deleted actions to the db actions.
     * 2. If no diff is provided, union the db actions with the incoming actions.
     * 3. Otherwise (no actions diff but diff list present), check locally whether the db has added new actions.
     */
    private Set<PermissionAction> getActions(List<DataDiff<?>> changeDiff, Permission permission, Permission dbPermission) {
        // A null diff list means no action diff, and the code falls through to the null check
        // below.
        boolean isActionChanged = changeDiff != null && changeDiff.stream()
                .anyMatch(diff -> diff.getFieldName().startsWith(ACTIONS_FIELD_NAME));
        if (isActionChanged) {
            log.debug("Found permission action change in diff");
            PermissionsActionsDiff diff = getPermissionsActionsDiff(changeDiff);
            // Added actions exist only on the incoming side and deleted ones only on the db side,
            // so each list is filtered from the set where those actions live.
            List<? extends PermissionAction> addedActions = getAddedOrDeletedActions(permission.getActions(),
                    diff.addedUserActionsNames(), diff.addedGroupActionsNames());
            List<? extends PermissionAction> deletedActions = getAddedOrDeletedActions(dbPermission.getActions(),
                    diff.deletedUserActionsNames(), diff.deletedGroupActionsNames());

            log.debug("For permission - {}, found added actions - {}, deleted actions - {}",
                    permission.getName(), addedActions, deletedActions);

            // The result starts from the db set, adds, and then removes, so an action that is both
            // added and deleted ends up absent. For example, db {alice:READ, dev:WRITE} with
            // bob:READ added and dev:WRITE deleted gives {alice:READ, bob:READ}.
            Set<PermissionAction> updatedActions = new HashSet<>(dbPermission.getActions());
            updatedActions.addAll(addedActions);
            deletedActions.forEach(updatedActions::remove);
            log.trace("For permission - {}, updated actions - {}", permission.getName(), updatedActions);
            return updatedActions;
        }

        // With no diff list at all, nothing can say which side removed an action, so neither side
        // loses any.
        if (changeDiff == null) {
            log.debug("No diffs (syncBaseline / full entity); merging permission actions as union");
            Set<PermissionAction> unionActions = new HashSet<>(dbPermission.getActions());
            unionActions.addAll(permission.getActions());
            return unionActions;
        }

        log.debug("No permission action change in diff, reading from db");
        // The incoming permission is compared against the db copy locally, to see whether the db
        // holds actions that the incoming change does not.
        List<DataDiff<?>> localDiff = getDiffs(PermissionImpl.class, permission, dbPermission);

        boolean isDbPermissionContainNewActions = localDiff != null && localDiff.stream()
                .anyMatch(diff -> diff.getFieldName().startsWith(ACTIONS_FIELD_NAME));

        if (isDbPermissionContainNewActions) {
            // The actions diff is parsed only for this log message, so it is skipped when debug
            // logging is off.
            if (log.isDebugEnabled()) {
                PermissionsActionsDiff localActionsDiff = getPermissionsActionsDiff(localDiff);
                log.debug(String.format("Found new actions in db for permission - %s, actions - %s",
                        permission.getName(), localActionsDiff));
            }
            // The db set wins when the local comparison shows an action difference. Otherwise the
            // incoming actions are used unchanged.
            return new HashSet<>(dbPermission.getActions());
        }
        return new HashSet<>(permission.getActions());
    }

    private PermissionsActionsDiff getPermissionsActionsDiff(List<DataDiff<?>> changeDiff) {
        // Field names are extracted once and parsed four times, once for each pair of principal
        // type and direction.
        List<String> listOfChanges = changeDiff.stream().map(DataDiff::getFieldName).toList();
        Map<String, Set<Action>> addedUserActionsNames = extractActionsFromDiff(listOfChanges, PermissionPrincipalType.USER, "new");
        Map<String, Set<Action>> addedGroupActionsNames = extractActionsFromDiff(listOfChanges, PermissionPrincipalType.GROUP, "new");
        Map<String, Set<Action>> deletedUserActionsNames = extractActionsFromDiff(listOfChanges, PermissionPrincipalType.USER, "deleted");
        Map<String, Set<Action>> deletedGroupActionsNames = extractActionsFromDiff(listOfChanges, PermissionPrincipalType.GROUP, "deleted");
        return new PermissionsActionsDiff(addedUserActionsNames,
                addedGroupActionsNames, deletedUserActionsNames, deletedGroupActionsNames);
    }

    private List<? extends PermissionAction> getAddedOrDeletedActions(Set<? extends PermissionAction> actions,
                                                                      Map<String, Set<Action>> userActionsNames,
                                                                      Map<String, Set<Action>> groupActionsNames) {
        // An action is kept when its principal maps, in either the user map or the group map, to a
        // set containing its action.
        return actions.stream().filter(action -> containsAction(groupActionsNames, userActionsNames, action)).toList();
    }

    private boolean containsAction(Map<String, Set<Action>> addedGroupActionsNames, Map<String, Set<Action>> addedUserActionsNames, PermissionAction action) {
        return (addedUserActionsNames.containsKey(action.getPrincipal()) && addedUserActionsNames.get(action.getPrincipal()).contains(action.getAction()))
                || (addedGroupActionsNames.containsKey(action.getPrincipal()) && addedGroupActionsNames.get(action.getPrincipal()).contains(action.getAction()));
    }

    /**
     * Returns null on success or the permission name on OptimisticLockException. Any other
     * exception, including missing dependencies, propagates.
     */
    private String verifyDependenciesAndApplyWithOptimisticLock(Permission perm, UnaryOperator<Permission> permissionApplier) {
        try{
            verifyDependenciesAndApply(perm, permissionApplier);
            return null;
        } catch (OptimisticLockException e){
            log.debug("Unable to update permission - {}", perm.getName(), e);
            return perm.getName();
        }
    }

    private void verifyDependenciesAndApply(Permission perm, UnaryOperator<Permission> permissionApplier){
        // The first action whose principal does not resolve aborts the write before the applier
        // runs. A permission with no actions always passes.
        perm.getActions().stream().filter(a -> !isValidUserGroup(a))
                .findFirst().ifPresent(a -> {
                    throw new EntityMissingDependenciesException("Permission dependencies are missing for " + a.getPrincipal());
                });
        permissionApplier.apply(perm);
    }

    private boolean isValidUserGroup(PermissionAction permissionAction) {
        // Users and groups are resolved by name through their caching repos. Any other principal
        // type throws IllegalStateException.
        return switch (permissionAction.getPrincipalType()) {
            case USER -> userCachingRepo.getUserIdByName(permissionAction.getPrincipal()).isPresent();
            case GROUP -> groupCachingRepo.getGroupIdByName(permissionAction.getPrincipal()).isPresent();
            default -> throw new IllegalStateException("Unexpected principle type " + permissionAction.getPrincipalType()
                    + " for " + permissionAction.getPrincipal());
        };
    }

    @Override
    protected Map<String, Permission> findDbEntities(List<Permission> entities) {
        // Incoming names are deduplicated into a set for one lookup. The map is keyed by name
        // only, and toMap throws if two returned permissions share a name.
        Collection<Permission> permissionsByNames = legacyPermissionsService.findLegacyPermissionsByLegacyNames(
                entities.stream().map(Permission::getName).collect(Collectors.toSet()));
        log.trace("federation: entities from db: {}", permissionsByNames);
        return permissionsByNames.stream().collect(Collectors.toMap(Permission::getName, Function.identity()));
    }

    private String getPairConcat(Permission p) {
        // REPO becomes "artifact", and any other type uses its key, so display name "build" with
        // REPO gives "build_artifact".
        return p.getDisplayName() + "_" + (p.getResourceType().equals(ResourceType.REPO) ? "artifact" : p.getResourceType().getKey());
    }

    protected Map<String, Set<Action>> extractActionsFromDiff(List<String> fieldNames, PermissionPrincipalType principleType, String suffix) {
        // The field name is split on "»" and kept only with exactly three parts. The middle part
        // must contain "(TYPE):" and is turned into principal and action. For example, with USER
        // and "new", "actions»alice(USER):READ»new" and "actions»alice(USER):WRITE»new" give
        // {alice=[READ, WRITE]}. Action.valueOf throws IllegalArgumentException for an unknown
        // action name.
        return fieldNames.stream()
                .filter(fieldName -> fieldName.startsWith("actions»"))
                .filter(fieldName -> fieldName.endsWith(suffix) || fieldName.endsWith(suffix + FULLY_REMOVED_ACTION_SUFFIX))
                .map(field -> field.split("»"))
                .filter(parts -> parts.length == 3)
                .map(parts -> parts[1])
                .filter(entity -> entity.contains("(" + principleType + "):"))
                .map(entity -> entity.replace("(" + principleType + ")", ""))
                .map(field -> field.split(":"))
                .collect(Collectors.toMap(part -> part[0], part -> Set.of(Action.valueOf(part[1])), (existingActions, newActions) -> {
                    // Set.of values are immutable, so duplicates for the same principal are merged
                    // into a fresh HashSet.
                    Set<Action> mergedActions = new HashSet<>(existingActions);
                    mergedActions.addAll(newActions);
                    return mergedActions;
                }));
    }

    @Override
    protected Permission enrichEntity(Permission entity) {
        // Base enrichment runs first. Each PermissionEnricher then receives the previous result,
        // in the collection's iteration order.
        entity = super.enrichEntity(entity);
        for (PermissionEnricher enricher : enrichers) {
            entity = enricher.enrich(entity);
        }
        return entity;
    }

}
