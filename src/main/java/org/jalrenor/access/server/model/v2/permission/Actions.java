/*
 * Immutable pair of maps from user and group names to the action sets they are granted, readable
 * from JSON through the builder.
 */
package org.jalrenor.access.server.model.v2.permission;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.common.v2.Action;

/**
 * The actions granted to users and groups, by name.
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
@Jacksonized
public final class Actions {
    @Default
    private final Map<String, Set<Action>> users = Map.of();
    @Default
    private final Map<String, Set<Action>> groups = Map.of();
}
