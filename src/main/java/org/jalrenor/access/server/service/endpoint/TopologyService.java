/*
 * Declares the topology registry: recording heartbeats from service nodes, handling failed or lost
 * heartbeats, reading the whole topology or one node, and deleting a node.
 */
package org.jalrenor.access.server.service.endpoint;

import java.util.List;
import java.util.Optional;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.model.ServiceNode;

/**
 * The registry of the platform's service nodes, kept current by their heartbeats.
 */
public interface TopologyService {

    /**
     * Takes nodes as varargs and returns a HeartbeatReport of created and deleted counts.
     */
    HeartbeatReport record(ServiceNode... servicesList);

    String onError(List<ServiceNode> currentHeartBeat, Throwable t);

    void recordLost(List<ServiceNode> currentHeartBeat);

    List<ServiceNode> getTopology(boolean enriched);

    boolean deleteNode(ServiceId serviceId, String nodeId);

    Optional<ServiceNode> getTopologyNode(String serviceId, String nodeId);
}
