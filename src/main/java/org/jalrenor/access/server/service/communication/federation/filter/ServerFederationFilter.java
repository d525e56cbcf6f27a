package org.jalrenor.access.server.service.communication.federation.filter;

import org.jalrenor.access.server.service.communication.federation.FederationChange;

/**
 * This filter is used to filter federation changes based on specific server filters when marshalling them to be sent
 * to the corresponding federation server
 */
public interface ServerFederationFilter {
    /**
     * @return true if the change should be federated else false
     */
    boolean shouldFederate(FederationChange federationChange, String serverName);
}
