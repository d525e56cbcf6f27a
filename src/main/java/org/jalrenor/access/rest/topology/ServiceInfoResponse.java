/*
 * Immutable JSON form of one topology node, built with the Lombok builder; @Jacksonized lets
 * Jackson read it through the same builder, and each endpoint gives a port, a secure flag and
 * paths.
 */
package org.jalrenor.access.rest.topology;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * One service node of the topology.
 */
@Value
@Builder
@Jacksonized
public class ServiceInfoResponse {
    String serviceId;
    String nodeId;
    String routerId;
    String ip;
    String state;
    String version;
    String revision;
    long created;
    long lastHeartbeat;
    String availabilityZoneId;
    List<EndpointResponse> endpoints;

    @Value
    @Builder
    @Jacksonized
    public static class EndpointResponse {
        int port;
        boolean secure;
        List<String> paths;
    }
}
