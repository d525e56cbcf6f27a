package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources extends AbstractV7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources {
}
