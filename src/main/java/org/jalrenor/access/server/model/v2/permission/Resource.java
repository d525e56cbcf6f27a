package org.jalrenor.access.server.model.v2.permission;

import java.util.Map;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

/**
 * The part of a permission for one resource type: named targets and the granted actions.
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
@Jacksonized
public final class Resource {
    private final String resourceType;
    @Default
    private final Map<String, TargetPatterns> targets = Map.of();
    @Default
    private final Actions actions = Actions.builder().build();
}
