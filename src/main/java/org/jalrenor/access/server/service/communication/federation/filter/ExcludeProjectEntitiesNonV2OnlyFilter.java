/*
 * Drops federation changes for project entity types unless the project v2 "v2Only" setting is
 * true, and lets every other entity type through unchanged. The setting is read from the
 * configuration pool on each call for a project type.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.stereotype.Component;

/**
 * {@link FederationFilter} to exclude project federation entities when project.v2.v2Only is false.
 */
@Component
@Slf4j
public class ExcludeProjectEntitiesNonV2OnlyFilter implements FederationFilter {

    private final InternalConfigurationServicePool configurationServicePool;

    public ExcludeProjectEntitiesNonV2OnlyFilter(InternalConfigurationServicePool configurationServicePool) {
        this.configurationServicePool = configurationServicePool;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        FederationEntityType entityType = federationChange.getEntityType();
        // Only types in FederationEntityType.projectEntityTypes are affected; all others return
        // true before any configuration read.
        boolean isProjectEntityType = FederationEntityType.projectEntityTypes.contains(entityType);

        if (!isProjectEntityType) {
            log.trace("Federation entity type {} is not a project entity type, skipping this filter", entityType);
            return true;
        }

        // Read for each project change rather than stored in the filter, so the result follows the
        // current setting.
        boolean isV2Only = configurationServicePool.getInternalConfigurationService().getConfiguration().getProject().getV2().getV2Only();

        log.debug("ExcludeProjectEntitiesNonV2OnlyFilter: entityType={}, isProjectEntityType={}, isV2Only={}, shouldFederate={}",
            entityType, isProjectEntityType, isV2Only, isV2Only);

        // The setting's value is the decision itself: true federates the change and false drops
        // it.
        return isV2Only;
    }
}
