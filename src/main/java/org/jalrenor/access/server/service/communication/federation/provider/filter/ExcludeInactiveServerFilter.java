/*
 * Blocks federation events for an outbound server unless that server is configured as active.
 * shouldFederate finds the named server in the current outbound configuration and returns its
 * active flag. A null argument or an unknown server gives false.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This filter applies a check as part of the rule chain to avoid generating any events
 * for sync operations for the specified server when it has an active state set to false in configuration.
 */
@Slf4j
@Component
public class ExcludeInactiveServerFilter implements ServerFederationFilter {

    private final InternalConfigurationServicePool configurationService;

    @Autowired
    public ExcludeInactiveServerFilter(InternalConfigurationServicePool configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange, String serverName) {
        log.trace("shouldFederate change: {}, for server: {}", federationChange, serverName);

        // Nulls are rejected before the configuration is read, so they never produce a match.
        if (Objects.isNull(serverName) || Objects.isNull(federationChange)) {
            return false;
        }

        AccessConfiguration configuration = configurationService.getInternalConfigurationService().getConfiguration();
        // Names are matched ignoring case, and the first match wins. An unknown server, or an
        // active value of null (map then yields an empty Optional), falls back to false.
        return configuration.getFederation().getOutbound()
                .getServers()
                .stream()
                .filter(server -> server.getName().equalsIgnoreCase(serverName))
                .findFirst()
                .map(ConfigFederationServer::getActive)
                .orElse(false);
    }
}
