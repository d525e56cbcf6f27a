/*
 * Immutable pairing of a legacy permission with the target name and patterns it maps to, built
 * through a Lombok builder.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.TargetPatterns;

@Value
@Builder
public class PermissionWithTarget {
    LegacyPermission permission;
    String targetName;
    TargetPatterns targetPatterns;
}
