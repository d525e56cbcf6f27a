package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_106_4__CopyResourcesToResourcesTable;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_106_4__CopyResourcesToResourcesTable extends AbstractV7_106_4__CopyResourcesToResourcesTable {
}
