package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_23__ProjectRolesPipelinesAction;

/**
 * Correct the action for managers and developers roles to include required permissions for pipelines actions.
 *
 */
public class V4_23__ProjectRolesPipelinesAction extends AbstractV4_23__ProjectRolesPipelinesAction {

}
