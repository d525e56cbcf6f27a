package org.jalrenor.access.server.model;

import java.util.List;

import org.jalrenor.access.common.ServiceId;

/**
 * A node of a service registered in the topology, with the endpoints it serves.
 */
public interface ServiceNode {
    ServiceId getServiceId();

    String getNodeId();

    String getRouterId();

    String getState();

    long getCreated();

    long getLastUpdated();

    String getVersion();

    String getRevision();

    String getIp();

    String getAvailabilityZoneId();

    List<Endpoint> getEndpoints();

    interface Endpoint {
        int getPort();

        boolean isSecure();

        List<String> getPaths();
    }
}
