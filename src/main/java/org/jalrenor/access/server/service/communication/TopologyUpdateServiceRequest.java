/*
 * Immutable snake_case JSON record for one service instance in a topology update: its ids, IP,
 * state, heartbeat and creation times, version and revision, and its endpoints. Jackson builds it
 * and the nested Endpoint (port, secure flag, paths) through their Lombok all-args constructors.
 */
package org.jalrenor.access.server.service.communication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TopologyUpdateServiceRequest {
    String serviceId;
    String nodeId;
    String routerId;
    String ip;
    String state;
    long lastHeartbeat;
    String version;
    String revision;
    long created;
    @Value @Builder @AllArgsConstructor(onConstructor_ = @JsonCreator) @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class) public static class Endpoint {
        int port;
        boolean secure;
        List<String> paths;
    }
    /**
     * This is the only field marked NON_NULL, so it is left out of the serialized JSON when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    List<Endpoint> endpoints;

}
