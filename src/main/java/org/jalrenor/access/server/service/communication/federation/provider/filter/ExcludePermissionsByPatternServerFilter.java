/*
 * Decides whether a permission change is sent to a named server by matching the permission's
 * display name against that server's include and exclude regular expressions. Changes of other
 * entity types pass. A null change or server, or a server with no outbound configuration, blocks
 * the change.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.config.immutable.federation.ConfigPermissionFilters;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Server filter for controlling which permissions should be federated to the server,
 * based on the include/exclude patterns configured for the server.
 */
@Slf4j
@Component
public class ExcludePermissionsByPatternServerFilter implements ServerFederationFilter {
    private final InternalConfigurationServicePool configurationService;

    @Autowired
    public ExcludePermissionsByPatternServerFilter(InternalConfigurationServicePool configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange, String server) {
        log.trace( "shouldFederate change: {}, for server: {}", federationChange, server );

        if (Objects.isNull(server) || Objects.isNull(federationChange)) {
            log.trace("Federation change or server name is null and change will not be federated");
            return false;
        }

        if (!federationChange.getEntityType().equals(FederationEntityType.permissions)) {
            log.trace("Skipping filter because change type [{}] is not a permission", federationChange.getEntityType());
            return true;
        }

        Optional<? extends ConfigFederationServer> configFederationServer = ExcludeServerFiltersUtils.getConfigFederationServer(server, configurationService);

        if (configFederationServer.isEmpty()) {
            log.trace("Server config for {} is empty, change {} will not be federated", server, federationChange);
            return false;
        }

        // The server config comes from ExcludeServerFiltersUtils, which matches the server name
        // ignoring case.
        ConfigPermissionFilters permissionFilters = configFederationServer.get().getPermissionFilters();
        // String.matches requires the whole display name to match the pattern. The name must match
        // at least one include pattern and no exclude pattern, so an empty include list blocks
        // every permission. Example: include ".*" with exclude "tmp-.*" sends "deploy" but not
        // "tmp-read". The data is cast to PermissionImpl without a check, so permission changes
        // must carry that class.
        boolean shouldFederate = permissionFilters.getIncludePatterns().stream()
                .anyMatch(pattern -> ((PermissionImpl) federationChange.getData()).getDisplayName().matches(pattern)) &&
                permissionFilters.getExcludePatterns().stream()
                        .noneMatch(pattern -> ((PermissionImpl) federationChange.getData()).getDisplayName().matches(pattern));
        log.trace("shouldFederate: {}, change: {}, server: {}", shouldFederate, federationChange, server);
        return shouldFederate;
    }
}
