/*
 * Decides, for one named outbound server, whether a change's entity type is synced to it. It looks
 * up that server's configuration and applies the same rule as ExcludeEntitiesFilter, with the
 * outbound section supplying fallback entity types. A null server name, a null change or an
 * unknown server all give false.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This filter applies a server-level check based on the federation outbound configuration
 * and identify if the provided change type should trigger federation.
 */
@Slf4j
@Component
public class ExcludeEntitiesServerFilter implements ServerFederationFilter {

    private final InternalConfigurationServicePool configurationService;

    @Autowired
    public ExcludeEntitiesServerFilter(InternalConfigurationServicePool configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange, String serverName) {
        log.trace("shouldFederate change: {}, for server: {}", federationChange, serverName);
        // Both arguments are checked before any lookup, so nulls never reach the configuration
        // code.
        if (Objects.isNull(serverName) || Objects.isNull(federationChange)) {
            return false;
        }
        // Read here only to pass the outbound-level entity types as the fallback for a server that
        // sets none.
        ConfigFederationOutbound outbound = configurationService.getInternalConfigurationService()
                .getConfiguration().getFederation().getOutbound();

        // How the server name is matched against configured servers is decided inside
        // ExcludeServerFiltersUtils.
        Optional<? extends ConfigFederationServer> serverConfig =
                ExcludeServerFiltersUtils.getConfigFederationServer(serverName, configurationService);

        // Optional.filter keeps the config only if the shared rule accepts it, so isPresent is
        // false both for an unknown server and for an unsupported type.
        boolean shouldFederate = serverConfig.filter(config ->
                ExcludeEntitiesFilter.shouldFederateForServer(federationChange.getEntityType(), config, outbound)
        ).isPresent();

        log.trace("shouldFederate: {}, change: {}, server: {}", shouldFederate, federationChange, serverName);
        return shouldFederate;
    }
}
