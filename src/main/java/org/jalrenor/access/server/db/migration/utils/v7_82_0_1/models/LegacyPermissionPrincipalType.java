/*
 * Distinguishes the two legacy permission principal kinds, user and group.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import org.jalrenor.common.config.diff.GenerateDiffFunction;

@GenerateDiffFunction
public enum LegacyPermissionPrincipalType {
    USER, GROUP
}
