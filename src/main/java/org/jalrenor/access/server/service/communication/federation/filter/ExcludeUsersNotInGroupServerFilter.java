package org.jalrenor.access.server.service.communication.federation.filter;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Per-server filter for servers with group patterns, when groups are synced. A user is sent only
 * if one of its groups passes those patterns.
 */
@Component
@Slf4j
public class ExcludeUsersNotInGroupServerFilter implements ServerFederationFilter{
    private final AccessInternalConfigurationService configurationService;

    @Autowired
    public ExcludeUsersNotInGroupServerFilter(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * @return true if the change should be federated
     */
    @Override
    public boolean shouldFederate(FederationChange federationChange, String serverName) {
        log.trace("shouldFederate change: {}, for server: {}", federationChange, serverName);
        if (Objects.isNull(serverName) || Objects.isNull(federationChange)) {
            log.trace("shouldFederate: false, change: {}, for server: {}", federationChange, serverName);
            return false;
        }
        if (!federationChange.getEntityType().equals(FederationEntityType.users)) {
            log.trace("shouldFederate: true, change: {}, FederationEntityType: {}", federationChange, federationChange.getEntityType());
            return true;
        }

        Optional<? extends ConfigFederationServer> serverConfig = ExcludeServerFiltersUtils.getConfigFederationServer(
                serverName, configurationService);

        // An unknown server rejects the user.
        if (serverConfig.isEmpty()) {
            return false;
        }
        // If no group filters, then no need to check for users. Return true
        if (!ExcludeGroupsByPatternServerFilter.isGroupIncludeExcludePatternApplied(serverConfig.get().getGroupFilters())) {
            return true;
        }


        // The global outbound list decides here; a server-level entityTypesToSync is not read.
        ImmutableSet<FederationEntityType> entityTypesToSync =
                configurationService.getConfiguration().getFederation().getOutbound().getEntityTypesToSync();

        // The user must be included if groups are not part of the entityTypesToSync
        if (!entityTypesToSync.contains(FederationEntityType.groups)) {
            log.trace("shouldFederate: true, change: {}, entityTypesToSync: {}", federationChange, entityTypesToSync);
            return true;
        }

        // The data is assumed to be a User; other data fails the cast.
        Set<? extends UserGroup> userGroups = ((User) federationChange.getData()).getGroups();
        return shouldFederateUserByGroup(serverConfig, userGroups, federationChange.getChangeType());
    }

    /**
     * For a delete change, the user is federated if it has no groups or at least one of its groups is included by the
     * server's group patterns. For any other change, the user is federated if at least one of its groups is
     * included by the server's group patterns.
     * @param userGroups The groups of the user.
     * @return true if the change should be federated
     */
    public static boolean shouldFederateUserByGroup(Optional<? extends ConfigFederationServer> serverConfig,
                                                    Set<? extends UserGroup> userGroups, FederationChangeType changeType) {
        log.trace("shouldFederateUserByGroup userGroups: {}, for server: {}",
                userGroups, serverConfig.isPresent() ? serverConfig.get().getName() : "");
        // Example: deleting a user whose only group is qa, with qa not included, is held back.
        // Deleting a user who is in an included group is federated.
        if (FederationChangeType.delete.equals(changeType)) {
            return userGroups.isEmpty() || userGroups.stream().map(UserGroup::getName).anyMatch(groupName ->
                    ExcludeGroupsByPatternServerFilter.isGroupIncludedByPattern(groupName, serverConfig));
        }
        // For any change other than a delete, a user with no groups is never federated.
        boolean shouldFederate = !userGroups.isEmpty() && userGroups.stream().map(UserGroup::getName)
                .anyMatch(groupName -> ExcludeGroupsByPatternServerFilter.isGroupIncludedByPattern(groupName, serverConfig));

        log.trace("shouldFederateUserByGroup: {} ", shouldFederate);
        return shouldFederate;
    }

}
