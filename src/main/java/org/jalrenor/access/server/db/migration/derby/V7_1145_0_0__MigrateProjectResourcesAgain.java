/*
 * Subclasses AbstractV7_1145_0_0__MigrateProjectResourcesAgain in the derby package, with every
 * member inherited.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1145_0_0__MigrateProjectResourcesAgain;

public class V7_1145_0_0__MigrateProjectResourcesAgain extends AbstractV7_1145_0_0__MigrateProjectResourcesAgain {
}
