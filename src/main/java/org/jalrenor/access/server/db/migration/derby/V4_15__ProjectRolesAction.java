/*
 * Derby subclass that adds nothing; its abstract base supplies all migration logic.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_15__ProjectRolesAction;

public class V4_15__ProjectRolesAction extends AbstractV4_15__ProjectRolesAction {
}
