/*
 * Holds back project entity changes unless the configuration marks the project model as V2-only;
 * every other entity type passes. The flag is fetched through the configuration service pool on
 * each call rather than stored in the filter.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.stereotype.Component;

/**
 * This outbound filter excludes all project entities when the system is not running in V2-only mode.
 */
@Slf4j
@Component
public class ExcludeProjectEntitiesNonV2OnlyFilter implements FederationFilter {
    private final InternalConfigurationServicePool configurationServicePool;

    public ExcludeProjectEntitiesNonV2OnlyFilter(InternalConfigurationServicePool configurationServicePool) {
        this.configurationServicePool = configurationServicePool;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        FederationEntityType entityType = federationChange.getEntityType();
        boolean isProjectEntityType = FederationEntityType.projectEntityTypes.contains(entityType);

        // Non-project types return true, so this filter never blocks them.
        if (!isProjectEntityType) {
            log.trace("Federation entity type {} is not a project entity type, skipping this filter", entityType);
            return true;
        }

        boolean isV2Only = configurationServicePool.getInternalConfigurationService().getConfiguration().getProject().getV2().getV2Only();
        log.debug("ExcludeProjectEntitiesNonV2OnlyFilter: entityType={}, isProjectEntityType={}, isV2Only={}, shouldFederate={}", entityType, isProjectEntityType, isV2Only, isV2Only);
        // Example: with V2-only off, a project entity change returns false and is not federated;
        // with it on, the change passes.
        return isV2Only;
    }
}
