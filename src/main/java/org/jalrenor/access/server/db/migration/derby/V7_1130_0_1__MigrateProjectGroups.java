/*
 * Derby-package subclass of AbstractV7_1130_0_1__MigrateProjectGroups; it has an empty body.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1130_0_1__MigrateProjectGroups;

public class V7_1130_0_1__MigrateProjectGroups extends AbstractV7_1130_0_1__MigrateProjectGroups {
}
