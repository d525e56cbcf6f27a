package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_24__ProjectRolesPerEnv;

/**
 * @see AbstractV4_24__ProjectRolesPerEnv
 */
public class V4_24__ProjectRolesPerEnv extends AbstractV4_24__ProjectRolesPerEnv {
}
