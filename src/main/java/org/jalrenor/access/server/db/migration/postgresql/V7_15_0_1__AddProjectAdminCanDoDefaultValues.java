package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues;

/**
 * @see AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues
 */
public class V7_15_0_1__AddProjectAdminCanDoDefaultValues extends AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues {
}
