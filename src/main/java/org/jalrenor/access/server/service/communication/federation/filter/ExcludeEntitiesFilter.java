/*
 * Decides whether a change is federated at all by checking its entity type against the outbound
 * configuration. The change passes when at least one configured outbound server would sync its
 * type; a null change or an empty server list yields false. The per-server check is static and is
 * also used by the server-specific entity filter.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Optional;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExcludeEntitiesFilter implements FederationFilter {

    private static final Logger log = LoggerFactory.getLogger(ExcludeEntitiesFilter.class);
    private AccessInternalConfigurationService configurationService;

    @Autowired
    public ExcludeEntitiesFilter(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        log.trace("shouldFederate change: {}", federationChange);
        if (Objects.isNull(federationChange)) {
            log.trace("Federation change is null and will not be federated");
            return false;
        }
        ConfigFederationOutbound outbound = configurationService.getConfiguration().getFederation().getOutbound();
        // The configuration is fetched from the service on every call rather than held in the
        // filter.
        return outbound.getServers().stream().anyMatch(server -> {
            boolean shouldFederateForServer = shouldFederateForServer(federationChange.getEntityType(), server, outbound);
            log.trace("shouldFederate {} to {}: {}", federationChange.getEntityType(), server.getName(), shouldFederateForServer);
            return shouldFederateForServer;
        });
    }

    /**
     * A server's own entity type set replaces the outbound default when present; it is not
     * combined with it. A type is accepted when any configured type reports isFederationSupported
     * for it, so plain equality is not required.
     */
    static boolean shouldFederateForServer(FederationEntityType entityType,
                                           ConfigFederationServer serverConfig,
                                           ConfigFederationOutbound configFederationOutbound) {
        ImmutableSet<FederationEntityType> entityTypesToSync = Optional.ofNullable(serverConfig.getEntityTypesToSync())
                .orElse(configFederationOutbound.getEntityTypesToSync());
        log.trace("Server {} has entities to sync {}", serverConfig.getName(), entityTypesToSync);
        return entityTypesToSync
                .stream()
                .anyMatch(supported -> {
                    boolean isSupported = supported.isFederationSupported(entityType);
                    log.trace("Entity type {} should trigger federation of {}: {}", supported, entityType, isSupported);
                    return isSupported;
                });
    }
}
