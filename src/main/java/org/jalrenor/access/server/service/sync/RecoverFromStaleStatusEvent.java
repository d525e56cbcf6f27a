/*
 * Immutable event carrying the epoch-millisecond time of the last successful heartbeat before a
 * stale gap ended.
 */
package org.jalrenor.access.server.service.sync;

public class RecoverFromStaleStatusEvent {
    private final long previousUpdatedTime;

    public RecoverFromStaleStatusEvent(long previousUpdatedTime) {
        this.previousUpdatedTime = previousUpdatedTime;
    }

    public long getPreviousUpdatedTime() {
        return previousUpdatedTime;
    }
}
