package org.jalrenor.access.server.service.communication.federation.provider.filter;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.federation.BootstrapEntityPredicate;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.lifecycles.LifecycleModel;
import org.springframework.stereotype.Component;

/**
 * Filters out bootstrap lifecycle changes so that they are not federated.
 * Changes of other entity types pass through unfiltered.
 */
@Slf4j
@Component
public class ExcludeBootstrapLifecyclesFilter implements FederationFilter {

    @Override
    public FederationEntityType getEntityType() {
        return FederationEntityType.lifecycles;
    }

    @Override
    public boolean shouldFederate(final FederationChange federationChange) {
        // Changes of other entity types always pass, since this filter only judges lifecycles.
        if (!getEntityType().equals(federationChange.getEntityType())) {
            return true;
        }

        // The pattern match also fails on null data, so null falls through to the exclusion below.
        // Among lifecycles, only non-bootstrap ones are federated.
        if (federationChange.getData() instanceof LifecycleModel lifecycle) {
            boolean isBootstrap = BootstrapEntityPredicate.isBootstrapLifecycle(lifecycle);
            boolean shouldFederate = !isBootstrap;
            log.trace("Lifecycle in project [{}] is bootstrap: {}, shouldFederate: {}",
                    lifecycle.getProjectKey(), isBootstrap, shouldFederate);
            return shouldFederate;
        }

        // Null or unexpected data type: the change can't be classified, so exclude it
        log.debug("Excluding lifecycle change with null or unexpected data type: {}", federationChange.getId());
        return false;
    }
}
