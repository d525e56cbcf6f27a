/*
 * PostgreSQL variant that inherits everything from AbstractV4_15__ProjectRolesAction unchanged.
 */
package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV4_15__ProjectRolesAction;

public class V4_15__ProjectRolesAction extends AbstractV4_15__ProjectRolesAction {
}
