package org.jalrenor.access.server.db.migration.postgresql;

import org.jalrenor.access.server.db.migration.AbstractV7_1134_0_0__AddProjectNameConstraint;

/**
 * PostgreSQL variant with no overrides; the base class does all the work.
 */
public class V7_1134_0_0__AddProjectNameConstraint extends AbstractV7_1134_0_0__AddProjectNameConstraint {
}
