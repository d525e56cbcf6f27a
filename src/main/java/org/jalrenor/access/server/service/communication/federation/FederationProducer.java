/*
 * Declares one operation that publishes a list of federation changes.
 */
package org.jalrenor.access.server.service.communication.federation;

import java.util.List;

public interface FederationProducer {

    void publish(List<FederationChange> change);
}
