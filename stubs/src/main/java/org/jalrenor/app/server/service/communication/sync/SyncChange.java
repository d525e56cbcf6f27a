/* Stand-in for the maker's application library: a change to sync to the other cluster nodes (also published as a Spring event). */
package org.jalrenor.app.server.service.communication.sync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SyncChange {

    private final SyncChangeType changeType;
    private final long changeTimestamp;
    private final Object data;

    @JsonCreator
    public SyncChange(@JsonProperty("changeType") SyncChangeType changeType,
                      @JsonProperty("changeTimestamp") long changeTimestamp,
                      @JsonProperty("data") Object data) {
        this.changeType = changeType;
        this.changeTimestamp = changeTimestamp;
        this.data = data;
    }

    public SyncChangeType getChangeType() {
        return changeType;
    }

    public long getChangeTimestamp() {
        return changeTimestamp;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "SyncChange(" + changeType + " at " + changeTimestamp + ")";
    }
}
