/*
 * Derby-package subclass of AbstractV7_1129_0__MigrateProjectResources; it declares nothing of its
 * own.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1129_0__MigrateProjectResources;

public class V7_1129_0__MigrateProjectResources extends AbstractV7_1129_0__MigrateProjectResources {
}
