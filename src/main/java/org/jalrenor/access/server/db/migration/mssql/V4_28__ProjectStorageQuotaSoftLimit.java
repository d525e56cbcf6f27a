/*
 * Empty SQL Server subclass; it takes AbstractV4_28__ProjectStorageQuotaSoftLimit as is and
 * overrides no method.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV4_28__ProjectStorageQuotaSoftLimit;

public class V4_28__ProjectStorageQuotaSoftLimit extends AbstractV4_28__ProjectStorageQuotaSoftLimit {

}
