/*
 * SQL Server-package subclass that inherits every step unchanged from
 * AbstractV7_106_4__CopyResourcesToResourcesTable.
 */
package org.jalrenor.access.server.db.migration.mssql;

import org.jalrenor.access.server.db.migration.AbstractV7_106_4__CopyResourcesToResourcesTable;

public class V7_106_4__CopyResourcesToResourcesTable extends AbstractV7_106_4__CopyResourcesToResourcesTable {}
