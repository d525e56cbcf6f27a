package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_1__RenameDbJoinKey;

/**
 * Rename db join key to "service".
 *
 */
public class V4_1__RenameDbJoinKey extends AbstractV4_1__RenameDbJoinKey {
}
