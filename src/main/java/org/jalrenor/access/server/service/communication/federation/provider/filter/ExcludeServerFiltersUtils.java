/*
 * Shared lookup that lets the server filters find one server's outbound federation settings by
 * name.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import java.util.Optional;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;

/**
 * A utility class for common code between the server filters.
 */
public final class ExcludeServerFiltersUtils {

    private ExcludeServerFiltersUtils() {
    }

    /**
     * Compares names ignoring case and returns the first match, or an empty Optional when no
     * server matches. The configuration is fetched again on each call.
     */
    public static Optional<? extends ConfigFederationServer> getConfigFederationServer(String server, InternalConfigurationServicePool configurationService) {
        return configurationService.getInternalConfigurationService().getConfiguration().getFederation().getOutbound().getServers().stream()
                .filter(s -> s.getName().equalsIgnoreCase(server))
                .findFirst();
    }

}
