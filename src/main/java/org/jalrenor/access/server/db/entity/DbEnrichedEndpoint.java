package org.jalrenor.access.server.db.entity;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.FieldDefaults;

import org.jalrenor.access.common.ServiceId;

import static lombok.AccessLevel.PRIVATE;

/**
 * A DB entity of an endpoint enriched with its version and revision.
 */
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Value
@Builder
public class DbEnrichedEndpoint {
    /**
     * Unlike DbEndpoint, this class has no validating constructor, so fields may be null and
     * numbers are not range-checked.
     */
    ServiceId serviceId;
    String nodeId;
    String routerId;
    String state;
    long created;
    long lastUpdated;
    String paths;
    String ip;
    int port;
    boolean secure;
    String version;
    String revision;
    String availabilityZoneId;
}
