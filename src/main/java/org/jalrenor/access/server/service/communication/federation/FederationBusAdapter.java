package org.jalrenor.access.server.service.communication.federation;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.service.server.FederationServer;

/**
 * Sends batches of changes to federation peers.
 */
public interface FederationBusAdapter {

    /**
     * @return each server the batch was meant for, mapped to whether it took the batch
     */
    Map<FederationServer, Boolean> publishChange(FederationChanges data, List<FederationServer> serversOverride);
}
