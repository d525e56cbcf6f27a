/*
 * Immutable, package-private value holder that pairs a legacy permission with a target name and
 * that target's patterns, and is built through a builder.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.TargetPatterns;

@Value
@Builder
class PermissionWithTarget {
    LegacyPermission permission;
    String targetName;
    TargetPatterns targetPatterns;
}
