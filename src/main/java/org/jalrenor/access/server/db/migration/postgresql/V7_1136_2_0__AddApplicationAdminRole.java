package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1136_2_0__AddApplicationAdminRole;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1136_2_0__AddApplicationAdminRole extends AbstractV7_1136_2_0__AddApplicationAdminRole {
}
