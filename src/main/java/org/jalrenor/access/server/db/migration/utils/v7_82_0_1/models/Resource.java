package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * A Resource defines the set of actions of a resource
 */
@Value
@Builder
public class Resource {
    /**
     * Type of resource
     */
    String resourceType;

    /**
     * Set of actions that this Resource allows
     */
    @Builder.Default
    Actions actions = Actions.builder().build();

    /**
     * Map of Targets (patterns) that this Resource allows
     */
    Map<String, TargetPatterns> targets;
}
