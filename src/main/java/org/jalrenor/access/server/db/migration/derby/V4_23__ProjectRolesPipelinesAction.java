/*
 * Derby subclass with an empty body; behavior is entirely inherited from the abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_23__ProjectRolesPipelinesAction;

public class V4_23__ProjectRolesPipelinesAction extends AbstractV4_23__ProjectRolesPipelinesAction {
}
