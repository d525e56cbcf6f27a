/*
 * Derby subclass that adds nothing; all migration behavior comes from its abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV3_11__DedupPermissionNames;

public class V3_11__DedupPermissionNames extends AbstractV3_11__DedupPermissionNames {
}
