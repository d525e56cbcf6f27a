/*
 * Derby-package migration with an empty body; everything it does is inherited unchanged from
 * AbstractV7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources;

public class V7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources extends AbstractV7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources {}
