/*
 * Empty SQL Server subclass; it takes all its logic from AbstractV4_1__RenameDbJoinKey.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_1__RenameDbJoinKey;

public class V4_1__RenameDbJoinKey extends AbstractV4_1__RenameDbJoinKey {
}
