/*
 * Subclasses AbstractV7_1136_2_0__AddApplicationAdminRole in the derby package, with every member
 * inherited.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1136_2_0__AddApplicationAdminRole;

public class V7_1136_2_0__AddApplicationAdminRole extends AbstractV7_1136_2_0__AddApplicationAdminRole {
}
