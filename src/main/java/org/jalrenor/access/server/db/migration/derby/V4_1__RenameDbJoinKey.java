/*
 * Derby subclass that adds nothing; all migration behavior comes from its abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_1__RenameDbJoinKey;

public class V4_1__RenameDbJoinKey extends AbstractV4_1__RenameDbJoinKey {
}
