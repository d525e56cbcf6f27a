package org.jalrenor.access.server.service.backup.migration.v19.model.v2;

import java.util.Map;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * One resource type of a v2 permission (as of backup version 19): its targets and the actions of
 * users and groups on them.
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
public final class Resource {
    private final String resourceType;
    @Default
    private final Map<String, TargetPatterns> targets = Map.of();
    @Default
    private final Actions actions = Actions.builder().build();
}
