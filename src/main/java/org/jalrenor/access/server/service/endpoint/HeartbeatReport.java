package org.jalrenor.access.server.service.endpoint;

import lombok.Value;

/**
 * What one recorded heartbeat changed in the topology.
 */
@Value
public class HeartbeatReport {
    int createdCount;
    int deletedCount;
}
