/*
 * Derby subclass with an empty body; every step of this migration is taken unchanged from its
 * abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues;

public class V7_15_0_1__AddProjectAdminCanDoDefaultValues extends AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues {
}
