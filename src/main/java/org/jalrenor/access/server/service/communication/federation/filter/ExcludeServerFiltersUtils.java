/*
 * Finds a federation server's configuration by name among the outbound federation servers, for the
 * server-specific filters.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import java.util.Optional;

import lombok.experimental.UtilityClass;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;

@UtilityClass
public class ExcludeServerFiltersUtils {

    public static Optional<? extends ConfigFederationServer> getConfigFederationServer(String serverName,
                                                                                       AccessInternalConfigurationService configurationService) {
        // Names compare ignoring case and the first match wins. A null serverName matches nothing
        // and yields an empty Optional.
        return configurationService.getConfiguration().getFederation()
                .getOutbound()
                .getServers().stream().filter(s -> s.getName().equalsIgnoreCase(serverName))
                .findFirst();
    }
}
