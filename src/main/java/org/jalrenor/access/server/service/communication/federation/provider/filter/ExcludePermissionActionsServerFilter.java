/*
 * Trims the actions of a permission change for one target server, keeping only the actions whose
 * principal that server may receive. The server's outbound configuration is looked up by name for
 * every action, and the server's own entity types to sync replace the global set when present.
 * When no action is removed, the same change object comes back. Otherwise a rebuilt permission
 * replaces the data, and the diffs are recomputed against the original. A user principal can cost
 * a lookup through the users service, and a group principal is checked against the server's group
 * patterns.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.model.DiffFunctionsImpl;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionActionImpl;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffMerger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ExcludePermissionActionsServerFilter {

    private final InternalConfigurationServicePool configurationService;
    private final UsersService usersService;
    /**
     * Used only by getDiffs, to compare the original permission with the trimmed one.
     */
    private final DiffFunctions diffFunctions = new DiffFunctionsImpl();

    @Autowired
    public ExcludePermissionActionsServerFilter(InternalConfigurationServicePool configurationService, UsersService usersService) {
        this.configurationService = configurationService;
        this.usersService = usersService;
    }

    public FederationChange excludeActions(FederationChange federationChange, String server) {
        log.trace( "excludeActions change: {}, for server: {}", federationChange, server );

        // The data is cast without a check, so callers must pass only permission changes.
        PermissionImpl permission = (PermissionImpl) federationChange.getData();
        Set<PermissionActionImpl> newActions = permission.getActions().stream()
                .filter(permissionAction -> includePermissionAction(permissionAction, server, federationChange.getChangeType()))
                .collect(Collectors.toSet());

        // Equal sizes mean every action was kept, so the original change and its diffs are
        // returned as they are.
        if (newActions.size() == permission.getActions().size()) {
            return federationChange;
        }

        PermissionImpl updatedPermission = PermissionImpl.buildFrom(permission)
                .actions(newActions)
                .build();

        return federationChange.toBuilder()
                .diffs(getDiffs(permission, updatedPermission, federationChange.getDiffs()))
                .data(updatedPermission)
                .build();
    }

    private boolean includePermissionAction(PermissionActionImpl permissionAction, String server, FederationChangeType federationChangeType) {
        Optional<? extends ConfigFederationServer> configFederationServer = ExcludeServerFiltersUtils.getConfigFederationServer(server, configurationService);

        // With no configuration for the server, every action is dropped.
        if (configFederationServer.isEmpty()) {
            return false;
        }

        ImmutableSet<FederationEntityType> globalEntityTypesToSync = configurationService.getInternalConfigurationService().getConfiguration().getFederation().getOutbound().getEntityTypesToSync();
        // A null per-server set falls back to the global one; an empty per-server set does not.
        ImmutableSet<FederationEntityType> entityTypesToSync = Optional.ofNullable(configFederationServer.get().getEntityTypesToSync()).orElse(globalEntityTypesToSync);

        // Neither users nor groups are synced, so the user and group filters do not apply.
        if (!entityTypesToSync.contains(FederationEntityType.users) && !entityTypesToSync.contains(FederationEntityType.groups)) {
            return true;
        }

        // Example: a server syncing only groups keeps a user action when the user's groups pass
        // the group filter, and keeps a group action when its name passes the group patterns. A
        // server syncing only users keeps user actions and drops group actions.
        if (PermissionPrincipalType.USER.equals(permissionAction.getPrincipalType())) {
            if (entityTypesToSync.contains(FederationEntityType.users)) {
                return true;
            }

            if (entityTypesToSync.contains(FederationEntityType.groups)) {
                User user = usersService.findByUsername(permissionAction.getPrincipal());

                return ExcludeUsersNotInGroupServerFilter.shouldFederateUserByGroup(configFederationServer, user.getGroups(), federationChangeType);
            }
        }

        if (PermissionPrincipalType.GROUP.equals(permissionAction.getPrincipalType())) {
            if (entityTypesToSync.contains(FederationEntityType.groups)) {
                return ExcludeGroupsByPatternServerFilter.isGroupIncludedByPattern(permissionAction.getPrincipal(), configFederationServer);
            }

            return false;
        }

        // Principal types other than user and group are always kept.
        return true;
    }

    /**
     * The incoming diffs are only tested for null. When all three arguments are present, the
     * result is a fresh diff of the two permissions; otherwise null is returned.
     */
    private List<DataDiff<?>> getDiffs(Permission oldEntity, Permission entity, List<DataDiff<?>> oldDiff) {
        if (oldEntity == null || entity == null || oldDiff == null) {
            return null;
        }

        return DiffMerger.diffToDataDiff(diffFunctions.diffFor(PermissionImpl.class,
                BuilderUtils.castTo(oldEntity, PermissionImpl.class),
                BuilderUtils.castTo(entity, PermissionImpl.class)).getDiffs());
    }
}
