/*
 * Immutable event holding one long, the previous updated time, which the key and cert applier
 * listens for.
 */
package org.jalrenor.access.server.model.mapping.event;

public class RecoverFromStaleStatusEvent {
    private final long previousUpdatedTime;

    public RecoverFromStaleStatusEvent(long previousUpdatedTime) {
        this.previousUpdatedTime = previousUpdatedTime;
    }

    public long getPreviousUpdatedTime() {
        return previousUpdatedTime;
    }
}
