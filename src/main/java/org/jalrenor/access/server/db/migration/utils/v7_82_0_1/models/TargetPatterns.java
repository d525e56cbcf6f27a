/*
 * Immutable pair of include and exclude pattern sets, created through the Lombok builder.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Represents a list of include and exclude patterns
 */
@Value
@Builder
public class TargetPatterns {
    Set<String> includePatterns;
    Set<String> excludePatterns;


    @Override
    public String toString() {
        // A null set prints as "null" in this message.
        return "Include patterns: " + this.getIncludePatterns() + ". Exclude patterns: " + this.getExcludePatterns();
    }
}
