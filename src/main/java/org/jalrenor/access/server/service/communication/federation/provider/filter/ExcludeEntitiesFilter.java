/*
 * Decides whether a change should be federated at all by checking the outbound federation
 * configuration. A change passes only if at least one configured outbound server would sync its
 * entity type. shouldFederateForServer holds the per-server rule and is reused by
 * ExcludeEntitiesServerFilter for a single named server. The configuration is fetched through the
 * configuration pool on each call rather than held in the filter.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This filter applies a check based on the federation outbound configuration
 * and identify if the provided change type should trigger federation
 */
@Slf4j
@Component
public class ExcludeEntitiesFilter implements LegacyOnlyFederationFilter {

    private final InternalConfigurationServicePool configurationService;

    @Autowired
    public ExcludeEntitiesFilter(InternalConfigurationServicePool configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        log.trace("shouldFederate change: {}", federationChange);
        // A null change is rejected before any configuration is read.
        if (Objects.isNull(federationChange)) {
            log.trace("Federation change is null and will not be federated");
            return false;
        }

        // The outbound section supplies both the server list and the default entity types that
        // servers without their own setting fall back to.
        ConfigFederationOutbound outbound = configurationService.getInternalConfigurationService().getConfiguration().getFederation().getOutbound();

        // anyMatch stops at the first accepting server. With no servers configured the result is
        // false. For example, with server A syncing users only and server B syncing users and
        // groups, a groups change passes through B.
        boolean serverWillSync = outbound.getServers().stream()
                .anyMatch(server -> {
                    boolean shouldFederate = shouldFederateForServer(federationChange.getEntityType(), server, outbound);
                    log.trace("shouldFederate {} to {}: {}", federationChange.getEntityType(), server.getName(), shouldFederate);
                    return shouldFederate;
                });
        return serverWillSync;
    }

    /**
     * Package-visible and static, taking the outbound config as an argument so the server-scoped
     * filter can apply the same rule to one server.
     */
    static boolean shouldFederateForServer(FederationEntityType entityType, ConfigFederationServer serverConfig, ConfigFederationOutbound configFederationOutbound) {
        /*
         Verify that if EntityTypesToSync is set at server level it should override the
         outbound EntityTypesToSync Set.
         */
        var entityTypesToSync = Optional.ofNullable(serverConfig.getEntityTypesToSync())
                .orElse(configFederationOutbound.getEntityTypesToSync());
        log.trace("Server {} has entities to sync {}", serverConfig.getName(), entityTypesToSync);
        // The change type is synced if any entry in the chosen set reports it as supported; an
        // empty set syncs nothing and yields false.
        return entityTypesToSync.stream().anyMatch(supported -> {
            boolean isSupported = supported.isFederationSupported(entityType);
            log.trace("Entity type {} should trigger federation of {}: {}", supported, entityType, isSupported);
            return isSupported;
        });
    }
}
