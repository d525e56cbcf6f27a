package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1136_3_0__AddMlActionsToProjectAdmin;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_1136_3__0__AddMlActionsToProjectAdmin extends AbstractV7_1136_3_0__AddMlActionsToProjectAdmin {
}
