package org.jalrenor.access.server.service.communication.platformfederation;

import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationChange;

/**
 * Publishes federation changes through the platform federation service. When such a bean exists,
 * which entity types are federated is left to that service.
 */
public interface PlatformFederationProducer {

    void publish(List<FederationChange> changes);
}
