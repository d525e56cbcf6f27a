/*
 * Subclasses AbstractV7_1150_0_0__AddMlAllowActionToProjectAdmin in the derby package, adding and
 * overriding nothing.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1150_0_0__AddMlAllowActionToProjectAdmin;

public class V7_1150_0_0__AddMlAllowActionToProjectAdmin extends AbstractV7_1150_0_0__AddMlAllowActionToProjectAdmin {
}
