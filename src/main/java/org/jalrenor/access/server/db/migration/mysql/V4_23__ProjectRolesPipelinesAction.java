package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_23__ProjectRolesPipelinesAction;

/**
 * See details at AbstractV4_23__ProjectRolesPipelinesAction.
 *
 */
public class V4_23__ProjectRolesPipelinesAction extends AbstractV4_23__ProjectRolesPipelinesAction {
}
