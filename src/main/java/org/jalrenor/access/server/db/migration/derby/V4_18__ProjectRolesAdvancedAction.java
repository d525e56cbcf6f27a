/*
 * Derby subclass that overrides nothing, so the inherited abstract migration runs as is.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_18__ProjectRolesAdvancedAction;

public class V4_18__ProjectRolesAdvancedAction extends AbstractV4_18__ProjectRolesAdvancedAction {
}
