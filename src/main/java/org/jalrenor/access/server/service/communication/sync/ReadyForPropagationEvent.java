/*
 * Immutable event holding one timestamp; SyncServiceImpl listens for it to flush its buffered
 * changes.
 */
package org.jalrenor.access.server.service.communication.sync;

import lombok.Getter;

@Getter
public class ReadyForPropagationEvent {

    private final long timestamp;

    public ReadyForPropagationEvent(long timestamp) {
        this.timestamp = timestamp;
    }
}
