package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues;

/**
 * Set default true value for AdminCanDo fields which were missing in administration services.
 *
 */
public class V7_15_0_1__AddProjectAdminCanDoDefaultValues extends AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues {
}
