package org.jalrenor.access.server.service.communication.federation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Value;

import org.jalrenor.access.version.AccessVersion;

/**
 * A batch of changes sent to a peer, with the sender's version (the receiver checks it before
 * applying permission changes).
 */
@Value
public class FederationChanges {
    List<FederationChange> changes;
    String accessVersion;

    /**
     * A batch sent by this server.
     */
    public FederationChanges(List<FederationChange> changes) {
        this(changes, AccessVersion.current().getName());
    }

    @JsonCreator
    public FederationChanges(@JsonProperty("changes") List<FederationChange> changes,
                             @JsonProperty("accessVersion") String accessVersion) {
        this.changes = changes;
        this.accessVersion = accessVersion;
    }
}
