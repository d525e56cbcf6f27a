/*
 * Decides, for one target server, whether a permission change is federated by matching the
 * permission's display name against that server's include and exclude regular expressions. Changes
 * for any other entity type pass untouched. Null arguments, or a server name not found in the
 * outbound configuration, hold the change back. The server lookup is shared with the other server
 * filters through ExcludeServerFiltersUtils, so server names match regardless of case.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.config.immutable.federation.ConfigPermissionFilters;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Filter out permissions per federation server using regular expressions. This implementation tests the
 * permission's display name against the include and exclude patterns.
 */
@Slf4j
@Component
public class ExcludePermissionsByPatternServerFilter implements ServerFederationFilter {

    private AccessInternalConfigurationService configurationService;

    @Autowired
    public ExcludePermissionsByPatternServerFilter(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * @return true if the change should be federated
     */
    @Override
    public boolean shouldFederate(FederationChange federationChange, String serverName) {
        log.trace("shouldFederate change: {}, for server: {}", federationChange, serverName);
        // This runs before getEntityType is read, so a null change returns false rather than
        // throwing.
        if (Objects.isNull(serverName) || Objects.isNull(federationChange)) {
            log.trace("Federation change or server name is null and change will not be federated");
            return false;
        }
        if (!federationChange.getEntityType().equals(FederationEntityType.permissions)) {
            log.trace("Skipping filter because change type [{}] is not a permission", federationChange.getEntityType());
            return true;
        }

        Optional<? extends ConfigFederationServer> serverConfig = ExcludeServerFiltersUtils.getConfigFederationServer(serverName,
                configurationService);

        // An unknown server rejects the change rather than falling back to global settings.
        if (serverConfig.isEmpty()) {
            log.trace("Server config for {} is empty, change {} will not be federated", serverName, federationChange);
            return false;
        }
        // String.matches requires the whole display name to match, not a substring. Example:
        // include ".*-prod" with exclude "legacy-.*" lets "billing-prod" through but blocks
        // "legacy-prod", which matches both. An empty include list blocks every permission,
        // because anyMatch on an empty stream is false.
        ConfigPermissionFilters permissionFilters = serverConfig.get().getPermissionFilters();
        // At least one include pattern must match and none of the exclude patterns may match
        boolean shouldFederate = permissionFilters.getIncludePatterns().stream()
                .anyMatch(pattern -> ((PermissionImpl) federationChange.getData()).getDisplayName().matches(pattern)) &&
                permissionFilters.getExcludePatterns().stream()
                        .noneMatch(pattern -> ((PermissionImpl) federationChange.getData()).getDisplayName().matches(pattern));
        log.trace("shouldFederate: {}, change: {}, server: {}", shouldFederate, federationChange, serverName);
        return shouldFederate;
    }
}
