/*
 * Adds no members; all behavior comes from AbstractV3_11__DedupPermissionNames unchanged.
 */
package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV3_11__DedupPermissionNames;

public class V3_11__DedupPermissionNames extends AbstractV3_11__DedupPermissionNames {
}
