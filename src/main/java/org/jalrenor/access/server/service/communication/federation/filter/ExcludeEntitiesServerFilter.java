/*
 * Applies the entity type check to one named server. The server's config is looked up by name and
 * passed to the shared per-server check together with the outbound default. A null server name, a
 * null change or a name with no matching server config yields false.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import java.util.Objects;
import java.util.Optional;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExcludeEntitiesServerFilter implements ServerFederationFilter {

    private static final Logger log = LoggerFactory.getLogger(ExcludeEntitiesServerFilter.class);
    private AccessInternalConfigurationService configurationService;

    @Autowired
    public ExcludeEntitiesServerFilter(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange, String serverName) {
        log.trace("shouldFederate change: {}, for server: {}", federationChange, serverName);

        if (Objects.isNull(serverName) || Objects.isNull(federationChange)) {
            return false;
        }

        ConfigFederationOutbound outbound = configurationService.getConfiguration().getFederation().getOutbound();
        Optional<? extends ConfigFederationServer> serverConfig = ExcludeServerFiltersUtils.getConfigFederationServer(serverName, configurationService);

        // An empty Optional from the lookup stays empty through filter, so an unknown server is
        // rejected in the same way as a server that does not sync this type.
        boolean shouldFederate = serverConfig
                .filter(config -> ExcludeEntitiesFilter.shouldFederateForServer(federationChange.getEntityType(), config, outbound))
                .isPresent();

        log.trace("shouldFederate: {}, change: {}, server: {}", shouldFederate, federationChange, serverName);

        return shouldFederate;
    }
}
