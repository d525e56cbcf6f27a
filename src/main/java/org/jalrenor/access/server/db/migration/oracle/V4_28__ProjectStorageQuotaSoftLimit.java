package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_28__ProjectStorageQuotaSoftLimit;

/**
 * Support per project storage quota soft limit.
 *
 */
public class V4_28__ProjectStorageQuotaSoftLimit extends AbstractV4_28__ProjectStorageQuotaSoftLimit {

}
