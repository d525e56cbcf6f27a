package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV3_11__DedupPermissionNames;

/**
 * Deduplicate permission names.
 *
 */
public class V3_11__DedupPermissionNames extends AbstractV3_11__DedupPermissionNames {
}
