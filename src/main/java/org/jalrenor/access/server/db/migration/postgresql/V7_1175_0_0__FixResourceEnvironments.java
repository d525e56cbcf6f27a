package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1175_0_0__FixResourceEnvironments;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1175_0_0__FixResourceEnvironments extends AbstractV7_1175_0_0__FixResourceEnvironments {
}
