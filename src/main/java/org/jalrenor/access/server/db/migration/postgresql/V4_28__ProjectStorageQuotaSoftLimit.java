package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_28__ProjectStorageQuotaSoftLimit;

/**
 * @see AbstractV4_28__ProjectStorageQuotaSoftLimit
 */
public class V4_28__ProjectStorageQuotaSoftLimit extends AbstractV4_28__ProjectStorageQuotaSoftLimit {
}
