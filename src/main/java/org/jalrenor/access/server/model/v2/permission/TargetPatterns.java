/*
 * Value holder for one permission target's include and exclude pattern and attribute sets, which
 * Resource keys by target name; Lombok supplies its builder, equality and Jackson binding.
 */
package org.jalrenor.access.server.model.v2.permission;

import java.util.Set;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

/**
 * The include and exclude path patterns (and attributes) of a permission target.
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
@Jacksonized
public final class TargetPatterns {
    /**
     * Any set the builder or incoming JSON leaves unset becomes an empty immutable set, not null.
     */
    @Default
    private final Set<String> includePatterns = Set.of();
    @Default
    private final Set<String> excludePatterns = Set.of();
    @Default
    private final Set<String> includeAttributes = Set.of();
    @Default
    private final Set<String> excludeAttributes = Set.of();
}
