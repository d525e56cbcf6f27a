package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1121_0_0__AddDestinationActionsToProjectAdmin;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1121_0_0__AddDestinationActionsToProjectAdmin extends AbstractV7_1121_0_0__AddDestinationActionsToProjectAdmin {
}
