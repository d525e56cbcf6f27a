package org.jalrenor.access.server.db.entity;

import lombok.Builder;
import lombok.Value;

/**
 * A row of access_permissions_targets_v2: one resource of a permission, with its patterns kept as
 * JSON arrays.
 */
@Value
@Builder(toBuilder = true)
public class DbPermissionTarget {
    long targetId;
    long permId;
    String resourceType;
    String targetName;
    boolean isTargetAntPattern;
    byte[] includePatterns;
    byte[] excludePatterns;
    byte[] includeAttributes;
    byte[] excludeAttributes;
}
