package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_23__ProjectRolesPipelinesAction;

/**
 * @see AbstractV4_23__ProjectRolesPipelinesAction
 */
public class V4_23__ProjectRolesPipelinesAction extends AbstractV4_23__ProjectRolesPipelinesAction {
}
