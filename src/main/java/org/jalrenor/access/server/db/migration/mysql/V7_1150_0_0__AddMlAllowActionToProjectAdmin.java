package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1150_0_0__AddMlAllowActionToProjectAdmin;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1150_0_0__AddMlAllowActionToProjectAdmin extends AbstractV7_1150_0_0__AddMlAllowActionToProjectAdmin {
}
