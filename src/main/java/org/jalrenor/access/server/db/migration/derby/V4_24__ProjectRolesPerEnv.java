/*
 * Derby subclass that adds nothing; all migration behavior comes from its abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_24__ProjectRolesPerEnv;

public class V4_24__ProjectRolesPerEnv extends AbstractV4_24__ProjectRolesPerEnv {
}
