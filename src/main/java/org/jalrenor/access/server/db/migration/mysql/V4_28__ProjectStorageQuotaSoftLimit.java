package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_28__ProjectStorageQuotaSoftLimit;

/**
 * See details at AbstractV4_28__ProjectStorageQuotaSoftLimit.
 */
public class V4_28__ProjectStorageQuotaSoftLimit extends AbstractV4_28__ProjectStorageQuotaSoftLimit {
}
