package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_15__ProjectRolesAction;

/**
 * Add project role data object and associate with project data object.
 *
 */
public class V4_15__ProjectRolesAction extends AbstractV4_15__ProjectRolesAction {

}
