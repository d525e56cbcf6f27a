/*
 * Decides whether a federation change is sent: changes of a type in
 * FederationEntityType.supportedEntityTypes always pass, and any other type passes only when it is
 * listed in the outbound experimental entity types of the federation configuration. The bean is
 * created only when no PlatformFederationProducer bean exists. The experimental list is read from
 * the configuration pool on each call for an unsupported type and is not kept in the filter.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import com.google.common.collect.ImmutableSet;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.communication.platformfederation.PlatformFederationProducer;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Component;

/**
 * {@link FederationFilter} to exclude non-supported entities from federation.
 * Non-supported entities are still federated if they are in the experimental entity types list.
 */
@Component
@ConditionalOnMissingBean(PlatformFederationProducer.class)
@Slf4j
public class ExcludeNonSupportedEntitiesFilter implements FederationFilter{

    private final InternalConfigurationServicePool configurationService;

    public ExcludeNonSupportedEntitiesFilter(InternalConfigurationServicePool configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        FederationEntityType entityType = federationChange.getEntityType();
        // Supported types return true before the configuration is read.
        boolean isSupportedEntityType = FederationEntityType.supportedEntityTypes.contains(entityType);

        if (isSupportedEntityType) {
            log.trace("federation entity type {} is supported", entityType);
            return true;
        }

        // Read fresh for every unsupported change, so the current configuration applies to each
        // decision.
        ImmutableSet<FederationEntityType> experimentalEntities = configurationService
                .getInternalConfigurationService()
                .getConfiguration()
                .getFederation()
                .getOutbound()
                .getExperimentalEntityTypesToSync();

        // A type found in neither set is dropped from federation.
        boolean shouldFederate = experimentalEntities.contains(entityType);

        log.debug("ExcludeNonSupportedEntitiesFilter: entityType={}, isSupported={}, experimentalEntities={}, shouldFederate={}",
            entityType, isSupportedEntityType, experimentalEntities, shouldFederate);

        return shouldFederate;
    }
}
