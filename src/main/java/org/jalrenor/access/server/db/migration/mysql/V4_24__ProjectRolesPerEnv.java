package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_24__ProjectRolesPerEnv;

/**
 * See details at AbstractV4_24__ProjectRolesPerEnv.
 */
public class V4_24__ProjectRolesPerEnv extends AbstractV4_24__ProjectRolesPerEnv {
}
