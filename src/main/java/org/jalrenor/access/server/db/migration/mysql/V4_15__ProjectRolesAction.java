package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV4_15__ProjectRolesAction;

/**
 * See details at AbstractV4_15__ProjectRolesAction.
 */
public class V4_15__ProjectRolesAction extends AbstractV4_15__ProjectRolesAction {
}
