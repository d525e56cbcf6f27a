/*
 * Oracle variant of this migration that inherits all behavior from its base.
 */
package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_24__ProjectRolesPerEnv;

public class V4_24__ProjectRolesPerEnv extends AbstractV4_24__ProjectRolesPerEnv {

}
