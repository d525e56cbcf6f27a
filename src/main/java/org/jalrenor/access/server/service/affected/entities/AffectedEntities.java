package org.jalrenor.access.server.service.affected.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Value;

import org.jalrenor.access.common.AffectedEntitiesType;

/**
 * The users and groups whose cached state a change made stale, sent to the other cluster nodes and
 * published there as a Spring event for their caches.
 */
@Value
public class AffectedEntities {
    AffectedEntitiesType type;
    List<String> userNames;
    List<String> groupNames;

    @JsonCreator
    public AffectedEntities(@JsonProperty("type") AffectedEntitiesType type,
                            @JsonProperty("userNames") List<String> userNames,
                            @JsonProperty("groupNames") List<String> groupNames) {
        this.type = type;
        this.userNames = userNames;
        this.groupNames = groupNames;
    }
}
