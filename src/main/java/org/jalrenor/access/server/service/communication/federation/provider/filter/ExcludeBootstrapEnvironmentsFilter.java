/*
 * Keeps bootstrap environments out of federation while letting every other entity type through.
 * shouldFederate returns true for changes that are not environments. For an environment model it
 * asks BootstrapEntityPredicate whether the environment is a bootstrap one and federates only when
 * it is not. An environment change whose data is null or of another type is rejected.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.federation.BootstrapEntityPredicate;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.springframework.stereotype.Component;

/**
 * Filter that excludes bootstrap environments from federation synchronization.
 */
@Component
@Slf4j
public class ExcludeBootstrapEnvironmentsFilter implements FederationFilter {

    @Override
    public FederationEntityType getEntityType() {
        return FederationEntityType.environments;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        // Returning true for foreign types means this filter can only ever veto environment
        // changes.
        if (!getEntityType().equals(federationChange.getEntityType())) {
            return true;
        }

        // The pattern match binds env only for an EnvironmentModel; instanceof is false for null.
        if (federationChange.getData() instanceof EnvironmentModel env) {
            boolean isBootstrap = BootstrapEntityPredicate.isBootstrapEnvironment(env);
            boolean shouldFederate = !isBootstrap;
            log.trace("Environment [{}] in project [{}] is bootstrap: {}, shouldFederate: {}",
                    env.getName(), env.getProjectKey(), isBootstrap, shouldFederate);
            return shouldFederate;
        }

        // A null payload also ends up here, so an environment change without data is never
        // federated.
        log.debug("Excluding environment change with null or unexpected data type: {}",
                federationChange.getId());
        return false;
    }
}
