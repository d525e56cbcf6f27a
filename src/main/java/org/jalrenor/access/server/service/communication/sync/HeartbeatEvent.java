/*
 * HeartbeatJob publishes this with the epoch millis of each heartbeat that storage accepted.
 */
package org.jalrenor.access.server.service.communication.sync;

import lombok.Getter;

@Getter
public class HeartbeatEvent {
    private final long timestamp;

    public HeartbeatEvent(long timestamp) {
        this.timestamp = timestamp;
    }
}
