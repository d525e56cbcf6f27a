/*
 * Places AbstractV7_1121_0_0__AddDestinationActionsToProjectAdmin in the derby package without
 * adding or overriding members.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1121_0_0__AddDestinationActionsToProjectAdmin;

public class V7_1121_0_0__AddDestinationActionsToProjectAdmin extends AbstractV7_1121_0_0__AddDestinationActionsToProjectAdmin {

}
