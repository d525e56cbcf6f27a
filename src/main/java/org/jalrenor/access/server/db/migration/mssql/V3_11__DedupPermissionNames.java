/*
 * Empty SQL Server subclass; it runs AbstractV3_11__DedupPermissionNames exactly as inherited.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV3_11__DedupPermissionNames;

public class V3_11__DedupPermissionNames extends AbstractV3_11__DedupPermissionNames {

}
