package org.jalrenor.access.server.service.communication.federation.filter;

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
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffMerger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Not a FederationFilter: instead of accepting or rejecting a permission change, it rewrites it
 * for one target server by dropping actions whose user or group principal is not sent to that
 * server.
 */
@Slf4j
@Component
public class ExcludePermissionActionsServerFilter {
    private final AccessInternalConfigurationService configurationService;
    private final UsersService usersService;
    private final DiffFunctions diffFunctions;

    @Autowired
    public ExcludePermissionActionsServerFilter(AccessInternalConfigurationService configurationService, UsersService usersService) {
        this.configurationService = configurationService;
        this.usersService = usersService;
        diffFunctions = new DiffFunctionsImpl();
    }

    /**
     * The change data must be a PermissionImpl, or the cast fails. When no action is dropped, the
     * original change object is returned as is.
     */
    public FederationChange excludeActions(FederationChange change, String serverName) {
        log.trace("excludeActions change: {}, for server: {}", change, serverName);
        // Keep only the user-specific or group-specific actions relevant to the server
        PermissionImpl permission = (PermissionImpl) change.getData();
        // Filtering can only remove actions, so comparing sizes is enough to tell whether anything
        // was dropped.
        Set<PermissionActionImpl> newActions = permission.getActions().stream()
                .filter(action -> includePermissionAction(action, serverName, change.getChangeType()))
                .collect(Collectors.toSet());

        // All the actions are relevant, no change
        if (newActions.size() == permission.getActions().size()) {
            return change;
        }

        // The actions has changed, permission's relevant object should be recreated with the newly loaded actions set
        PermissionImpl updatedPermission = PermissionImpl.buildFrom(permission).actions(newActions).build();

        // Diffs should be recalculated if they exist
        return change.toBuilder().diffs(getDiffs(permission, updatedPermission, change.getDiffs())).data(updatedPermission).build();
    }

    private boolean includePermissionAction(PermissionActionImpl action, String serverName, FederationChangeType changeType) {
        // An unknown server name drops every action, so the permission goes out with an empty
        // action set.
        Optional<? extends ConfigFederationServer> serverConfig = ExcludeServerFiltersUtils.getConfigFederationServer(serverName, configurationService);
        if (serverConfig.isEmpty()) {
            return false;
        }

        ImmutableSet<FederationEntityType> globalTypesToSync =
            configurationService.getConfiguration().getFederation().getOutbound().getEntityTypesToSync();
        // A server-level list, when set, replaces the global one entirely rather than adding to
        // it.
        ImmutableSet<FederationEntityType> entityTypesToSync =
            Optional.ofNullable(serverConfig.get().getEntityTypesToSync()).orElse(globalTypesToSync);

        // Actions are filtered only when users or groups are part of the entityTypesToSync
        if (entityTypesToSync.contains(FederationEntityType.users) || entityTypesToSync.contains(FederationEntityType.groups)) {
            // A user action is included if users are synced, or if the user belongs to an included group
            if (PermissionPrincipalType.USER.equals(action.getPrincipalType())) {
                if (entityTypesToSync.contains(FederationEntityType.users)) {
                    return true;
                } else if (entityTypesToSync.contains(FederationEntityType.groups)) {
                    // With only groups synced, a user action survives only if the user's groups
                    // pass the server's group rules. The change type is passed on, so a delete
                    // uses the delete rule in shouldFederateUserByGroup.
                    User user = usersService.findByUsername(action.getPrincipal());
                    return ExcludeUsersNotInGroupServerFilter.shouldFederateUserByGroup(serverConfig, user.getGroups(), changeType);
                }
            }

            // If the principal is a Group, it will be include only if the group is included
            if (PermissionPrincipalType.GROUP.equals(action.getPrincipalType())) {
                if (entityTypesToSync.contains(FederationEntityType.groups)) {
                    return ExcludeGroupsByPatternServerFilter.isGroupIncludedByPattern(action.getPrincipal(), serverConfig);
                } else {
                    return false;
                }
            }

            // Principals of any other type are kept.
            return true;
        } else {
            // With neither users nor groups synced, every action is kept.
            return true;
        }
    }

    // Recalculates the diffs between the original and the filtered permission
    private List<DataDiff<?>> getDiffs(Permission oldEntity, Permission entity, List<DataDiff<?>> oldDiff) {
        // A change that carried no diffs gets none for the rewritten permission either.
        if (oldEntity == null || entity == null || oldDiff == null) {
            return null;
        }
        // Diffs are recomputed from the original to the filtered permission and replace the
        // incoming ones rather than being merged with them.
        return DiffMerger.diffToDataDiff(diffFunctions.diffFor(PermissionImpl.class, BuilderUtils.castTo(oldEntity, PermissionImpl.class), BuilderUtils.castTo(entity, PermissionImpl.class)).getDiffs());
    }

}
