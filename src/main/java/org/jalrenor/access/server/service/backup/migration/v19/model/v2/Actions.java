/*
 * Maps users and groups to their action sets; a map the builder leaves unset defaults to an empty
 * immutable Map.of().
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.v2;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class Actions {
    @Default
    private final Map<String, Set<Action>> users = Map.of();
    @Default
    private final Map<String, Set<Action>> groups = Map.of();
}
