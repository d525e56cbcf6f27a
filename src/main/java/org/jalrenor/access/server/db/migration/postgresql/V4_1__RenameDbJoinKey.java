package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_1__RenameDbJoinKey;

/**
 * @see AbstractV4_1__RenameDbJoinKey
 */
public class V4_1__RenameDbJoinKey extends AbstractV4_1__RenameDbJoinKey {
}
