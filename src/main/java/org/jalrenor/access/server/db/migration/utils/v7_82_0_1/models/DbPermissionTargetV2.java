package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * An access_permissions_targets_v2 row: one target of a permission with its patterns as JSON
 * arrays.
 */
@Data
@Builder
@AllArgsConstructor
public class DbPermissionTargetV2 {
    private long targetId;
    private long permId;
    private String resourceType;
    private String targetName;
    private boolean isTargetAntPattern;
    private byte[] includePatterns;
    private byte[] excludePatterns;
}
