package org.jalrenor.access.server.db.migration.mysql;

import org.jalrenor.access.server.db.migration.AbstractV7_1136_2_0__AddApplicationAdminRole;

/**
 * MySQL variant with no overrides; the base class does all the work.
 */
public class V7_1136_2_0__AddApplicationAdminRole extends AbstractV7_1136_2_0__AddApplicationAdminRole {
}
