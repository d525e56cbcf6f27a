package org.jalrenor.access.server.service.communication.federation.filter;

import org.jalrenor.access.server.service.communication.federation.FederationChange;

/**
 * This filter is used to filter federation changes when marshalling them to be sent to the federation server
 */
public interface FederationFilter {
    /**
     * @return true if the change should be federated else false
     */
    boolean shouldFederate(FederationChange federationChange);
}
