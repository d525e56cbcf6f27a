package org.jalrenor.access.server.db.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;
import static org.jalrenor.common.ArgUtils.requireNonBlank;
import static org.jalrenor.common.ArgUtils.requireNonNegative;
import static org.jalrenor.common.ArgUtils.requirePositive;

/**
 * Equality covers every field, including id and lastUpdated, so two copies of one endpoint differ
 * after any update.
 */
@ToString
@EqualsAndHashCode
@FieldDefaults(level = PRIVATE, makeFinal = true)
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@Getter
public final class DbEndpoint {
    long id;
    String serviceId;
    String nodeId;
    String routerId;
    long created;
    String ip;
    int port;
    /**
     * Lombok names the getter isSecure(), not getIsSecure().
     */
    boolean isSecure;
    String paths;
    String state;
    long lastUpdated;
    String availabilityZoneId;

    /**
     * @param id               Identifier of the endpoint row in DB
     * @param serviceId        The identifier of the service
     * @param nodeId           The ID of the node
     * @param routerId         The ID of the router
     * @param created          The time (epoch) the endpoint entry was created
     * @param ip               The IP address of this endpoint
     * @param port             The port of the endpoint's service
     * @param isSecure         Whether the registered endpoint is secure
     * @param paths            The paths the endpoint handles
     * @param state            The state of the endpoint
     * @param lastUpdated      The time (epoch) the endpoint entry was last updated
     * @param availabilityZoneId  ID of the availability zone this endpoint lives in
     */
    @JsonCreator
    public DbEndpoint(long id, String serviceId, String nodeId, String routerId, long created, String ip, int port,
                      boolean isSecure, String paths, String state, long lastUpdated, String availabilityZoneId) {
        // Lombok's builder and toBuilder call this constructor too, so every instance, built or
        // deserialized, passes these checks.
        this.id = requireNonNegative(id, "positive id is required");
        this.serviceId = requireNonBlank(serviceId, "serviceId is required");
        this.nodeId = requireNonBlank(nodeId, "node id is required");
        this.routerId = requireNonBlank(routerId, "router id is required");
        this.created = requirePositive(created, "time created is required");
        this.ip = requireNonBlank(ip, "IP is required");
        this.port = requirePositive(port, "port is required");
        this.isSecure = isSecure;
        this.paths = requireNonBlank(paths, "paths is required");
        this.state = requireNonBlank(state, "state is required");
        // created and lastUpdated are checked separately; nothing requires lastUpdated to be at or
        // after created.
        this.lastUpdated = requirePositive(lastUpdated, "lastUpdated id is required");
        // availabilityZoneId is stored unchecked, so unlike the other strings it may be null or
        // blank.
        this.availabilityZoneId = availabilityZoneId;
    }
}
