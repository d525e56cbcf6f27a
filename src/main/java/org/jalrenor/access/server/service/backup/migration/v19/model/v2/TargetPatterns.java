package org.jalrenor.access.server.service.backup.migration.v19.model.v2;

import java.util.Set;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Include and exclude patterns of one permission target (as of backup version 19).
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class TargetPatterns {
    @Default
    private final Set<String> includePatterns = Set.of();
    @Default
    private final Set<String> excludePatterns = Set.of();
}
