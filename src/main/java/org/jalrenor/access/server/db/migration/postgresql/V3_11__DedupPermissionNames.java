package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV3_11__DedupPermissionNames;

/**
 * @see AbstractV3_11__DedupPermissionNames
 */
public class V3_11__DedupPermissionNames extends AbstractV3_11__DedupPermissionNames {
}
