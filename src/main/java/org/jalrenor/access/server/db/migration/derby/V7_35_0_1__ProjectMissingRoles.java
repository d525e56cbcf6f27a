/*
 * Derby subclass that adds nothing; all migration logic comes from its abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_35_0_1__ProjectMissingRoles;

public class V7_35_0_1__ProjectMissingRoles extends AbstractV7_35_0_1__ProjectMissingRoles {
}
