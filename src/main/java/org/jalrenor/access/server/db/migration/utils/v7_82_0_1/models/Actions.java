package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * The actions of a resource, per user id and per group id.
 */
@Value
@Builder
public class Actions {
    @Builder.Default
    Map<Long, Set<Action>> users = Map.of();
    @Builder.Default
    Map<Long, Set<Action>> groups = Map.of();
}
