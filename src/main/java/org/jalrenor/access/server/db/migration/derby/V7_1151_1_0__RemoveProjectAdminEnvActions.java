/*
 * Derby-package migration that adds no code and runs exactly what
 * AbstractV7_1151_1_0__RemoveProjectAdminEnvActions defines.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1151_1_0__RemoveProjectAdminEnvActions;

public class V7_1151_1_0__RemoveProjectAdminEnvActions extends AbstractV7_1151_1_0__RemoveProjectAdminEnvActions {}
