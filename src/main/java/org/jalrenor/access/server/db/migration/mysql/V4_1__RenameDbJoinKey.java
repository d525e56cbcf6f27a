package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_1__RenameDbJoinKey;

/**
 * See AbstractV4_1__RenameDbJoinKey description.
 *
 */
public class V4_1__RenameDbJoinKey extends AbstractV4_1__RenameDbJoinKey {
}
