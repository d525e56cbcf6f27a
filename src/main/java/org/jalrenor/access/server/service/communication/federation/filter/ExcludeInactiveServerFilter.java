/*
 * Lets a change through to a server only when that server is listed in the outbound configuration
 * and marked active. Names are compared ignoring case and the first match decides; null inputs or
 * an unlisted name yield false.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import java.util.Objects;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExcludeInactiveServerFilter implements ServerFederationFilter {

    private static final Logger log = LoggerFactory.getLogger(ExcludeInactiveServerFilter.class);
    private AccessInternalConfigurationService configurationService;

    @Autowired
    public ExcludeInactiveServerFilter(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange, String serverName) {
        log.trace("shouldFederate change: {}, for server: {}", federationChange, serverName);

        if (Objects.isNull(serverName) || Objects.isNull(federationChange)) {
            return false;
        }

        // The change's content plays no part here; only the listed server's active flag decides.
        return configurationService.getConfiguration().getFederation().getOutbound().getServers().stream()
                .filter(server -> server.getName().equalsIgnoreCase(serverName))
                .findFirst()
                .map(ConfigFederationServer::getActive)
                .orElse(false);
    }
}
