package org.jalrenor.access.server.service.backup.migration.v19.model.legacy;

import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * Describes principal in {@link LegacyPermission}.
 */
@GenerateDiffFunction
public enum PermissionPrincipalType {
    /**
     * Permission is for user.
     */
    USER,
    /**
     * Permission is for group.
     */
    GROUP
}
