package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources extends AbstractV7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources {
}
