/*
 * Decides for each target server whether a federation change may be sent, and narrows only user
 * changes, by the server's group include and exclude patterns. shouldFederate rejects null input
 * and servers with no federation config, and passes every change whose entity type is not users.
 * It also passes user changes when the server has no group patterns or when groups are not among
 * the outbound entity types to sync. Only after all of these checks does it hand the user's groups
 * to shouldFederateUserByGroup. Server and outbound configuration are read from the configuration
 * pool on each call.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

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
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ExcludeUsersNotInGroupServerFilter implements ServerFederationFilter {
    private final InternalConfigurationServicePool configurationService;

    @Autowired
    public ExcludeUsersNotInGroupServerFilter(InternalConfigurationServicePool configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * Include user changes if we don't have any group patterns, or if groups are not synced at all.
     * Otherwise include user changes only if a group of the user matches the group patterns.
     *
     * @param federationChange - User continuous change record
     * @param serverName - Target server
     * @return true if server should receive user continuous change
     */
    @Override
    public boolean shouldFederate(FederationChange federationChange, String serverName) {
        log.trace("shouldFederate change: {}, for server: {}", federationChange, serverName);
        // Null inputs are rejected before any config lookup, so a change is never federated
        // without a named target.
        if (Objects.isNull(serverName) || Objects.isNull(federationChange)) {
            log.trace("shouldFederate: false, change: {}, for server: {}", federationChange, serverName);
            return false;
        }
        // Only changes of the users entity type are narrowed here; every other entity type passes
        // unchanged.
        if (!federationChange.getEntityType().equals(FederationEntityType.users)) {
            log.trace("shouldFederate: true, change: {}, FederationEntityType: {}", federationChange, federationChange.getEntityType());
            return true;
        }
        Optional<? extends ConfigFederationServer> serverConfig =
                ExcludeServerFiltersUtils.getConfigFederationServer(serverName, configurationService);
        // A server name with no matching federation config receives no user changes at all.
        if (serverConfig.isEmpty()) {
            return false;
        }
        // EXCLUDES NOT CONFIGURED -> SHOULD FEDERATE
        if (!ExcludeGroupsByPatternServerFilter.isGroupIncludeExcludePatternApplied(serverConfig.get().getGroupFilters())) {
            return true;
        }
        // IF GROUP SYNC DISABLED -> SHOULD FEDERATE
        final ImmutableSet<FederationEntityType> entityTypesToSync = configurationService.getInternalConfigurationService().getConfiguration().getFederation().getOutbound().getEntityTypesToSync();
        if (!entityTypesToSync.contains(FederationEntityType.groups)) {
            log.trace("shouldFederate: true, change: {}, entityTypesToSync: {}", federationChange, entityTypesToSync);
            return true;
        }
        // Relies on users changes carrying a User as data; any other payload would fail this cast
        // with ClassCastException.
        Set<? extends UserGroup> userGroups = ((User) federationChange.getData()).getGroups();
        return shouldFederateUserByGroup(serverConfig, userGroups, federationChange.getChangeType());
    }

    /**
     * For the same groups, the delete result is the exact opposite of the non-delete result. A
     * user with no groups, or with no matching group, is federated as a delete, while creates and
     * updates need at least one matching group. Example: groups {dev, ops} with only dev matching
     * give false for delete and true for update; no groups give true for delete and false for
     * update.
     */
    public static boolean shouldFederateUserByGroup(Optional<? extends ConfigFederationServer> serverConfig, Set<? extends UserGroup> userGroups, FederationChangeType changeType) {
        // The server name is logged as empty when the config is absent, which avoids calling get()
        // on an empty Optional.
        log.trace("shouldFederateUserByGroup userGroups: {}, for server: {}", userGroups, serverConfig.isPresent() ? serverConfig.get().getName() : "");
        boolean shouldFederate;
        if (FederationChangeType.delete.equals(changeType)) {
            shouldFederate = userGroups.isEmpty() ||
                    userGroups.stream()
                            .map(UserGroup::getName)
                            .filter(groupName -> ExcludeGroupsByPatternServerFilter.isGroupIncludedByPattern(groupName, serverConfig))
                            .findAny()
                            .isEmpty();

        } else {
            shouldFederate = !userGroups.isEmpty() &&
                    userGroups.stream()
                            .map(UserGroup::getName)
                            .anyMatch(groupName -> ExcludeGroupsByPatternServerFilter.isGroupIncludedByPattern(groupName, serverConfig));
        }

        log.trace("shouldFederateUserByGroup: {} ", shouldFederate);
        return shouldFederate;
    }
}
