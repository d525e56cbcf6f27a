package org.jalrenor.access.server.service.converter.permission;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;

/**
 * Placeholder class to represent a permission with target
 */
@Value
@Builder
class PermissionWithTarget {
    /**
     * One legacy permission paired with a target name and the patterns taken from its custom data.
     */
    Permission permission;
    String targetName;
    TargetPatterns targetPatterns;
}
