package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1151_1_0__RemoveProjectAdminEnvActions;

/**
 * Oracle variant with no overrides; the base class does all the work.
 */
public class V7_1151_1_0__RemoveProjectAdminEnvActions extends AbstractV7_1151_1_0__RemoveProjectAdminEnvActions {
}
