package org.jalrenor.access.server.service.communication.federation.provider.filter;

import com.google.common.collect.ImmutableSet;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.stereotype.Component;

/**
 * This outbound filter excludes all non-supported entity types from being federated,<br>
 * unless they are enabled as experimental entity types.<br>
 */
@Slf4j
@Component
public class ExcludeNonSupportedEntitiesFilter implements LegacyOnlyFederationFilter {
    private final InternalConfigurationServicePool configurationService;

    public ExcludeNonSupportedEntitiesFilter(InternalConfigurationServicePool configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        FederationEntityType entityType = federationChange.getEntityType();
        // Supported entity types always pass, whatever the experimental list contains.
        boolean isSupportedEntityType = FederationEntityType.supportedEntityTypes.contains(entityType);

        if (isSupportedEntityType) {
            log.trace("federation entity type {} is supported", entityType);
            return true;
        }

        // The entity-type is unsupported.
        // Federate only this entity-type if and only if it is enabled as an experimental entity-type.
        ImmutableSet<FederationEntityType> experimentalEntities = configurationService.getInternalConfigurationService().getConfiguration().getFederation().getOutbound().getExperimentalEntityTypesToSync();
        // An unsupported type passes only if it is listed among the outbound experimental entity
        // types. The configuration is read again on every call, and any type not on that list is
        // dropped.
        boolean shouldFederate = experimentalEntities.contains(entityType);
        log.debug("ExcludeNonSupportedEntitiesFilter: entityType={}, isSupported={}, experimentalEntities={}, shouldFederate={}", entityType, isSupportedEntityType, experimentalEntities, shouldFederate);
        return shouldFederate;
    }
}
